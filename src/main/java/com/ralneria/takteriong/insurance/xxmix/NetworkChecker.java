package com.ralneria.takteriong.insurance.xxmix;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Tells from the device's network interfaces whether it has a network besides loopback.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * True when an interface other than loopback is up.
     */
    public static boolean isConnected() {
        return hasNetwork(false);
    }

    /**
     * True when an interface other than loopback is up and holds an address beyond link-local,
     * so it can reach other networks.
     */
    public static boolean isOnline() {
        return hasNetwork(true);
    }

    private static boolean hasNetwork(boolean routable) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return false;
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    if (!routable) return true;
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (!address.isLinkLocalAddress() && !address.isLoopbackAddress()) {
                            return true;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
