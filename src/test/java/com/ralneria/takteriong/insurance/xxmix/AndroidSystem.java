package com.ralneria.takteriong.insurance.xxmix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the part of Android's system that Robolectric leaves out: delivers each started intent to
 * its service, answers bindService with the service's binder, keeps one live instance per service
 * class, destroys a service that stopped itself, and idles the loopers. It also stands in for the
 * device's media player: every data source plays for {@link #TRACK_MILLIS}.
 */
public final class AndroidSystem {

    public static final int TRACK_MILLIS = 10_000;
    public static final int PREPARE_MILLIS = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
    private int startId;
    /** The id of the last start delivered to each service: stopSelf(id) with an older id does not stop it. */
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();

    /** @param bindable the services that activities bind; each is created and its binder published. */
    @SafeVarargs
    public AndroidSystem(Class<? extends Service>... bindable) {
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, PREPARE_MILLIS));
        // Robolectric answers a bind by its whole intent (action too) or else with one default;
        // Android answers it by the intent's component, and so does this map.
        ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                "serviceConnectionDataForIntent", new HashMap<Intent.FilterComparison, Object>() {
                    @Override
                    public Object getOrDefault(Object key, Object fallback) {
                        Object data = get(byComponent(((Intent.FilterComparison) key).getIntent().getComponent()));
                        return data != null ? data : fallback;
                    }
                });
        for (Class<? extends Service> cls : bindable) {
            Service service = service(cls);
            ComponentName component = new ComponentName(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(byComponent(component).getIntent(),
                    component, service.onBind(new Intent(app, cls)));
        }
    }

    private static Intent.FilterComparison byComponent(ComponentName component) {
        return new Intent.FilterComparison(new Intent().setComponent(component));
    }

    /** The live instance of a service class, created when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<T> controller = (ServiceController<T>) live.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            live.put(cls, controller);
        }
        return controller.get();
    }

    /** Runs started services and every looper until nothing is left to do now. */
    @SuppressWarnings("unchecked")
    public void run() {
        boolean busy = true;
        while (busy) {
            busy = false;
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Work on those loopers may have posted to the main looper (a local broadcast).
            busy = !shadowOf(Looper.getMainLooper()).isIdle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                try {
                    Class<? extends Service> cls = (Class<? extends Service>)
                            Class.forName(intent.getComponent().getClassName());
                    service(cls);
                    live.get(cls).withIntent(intent).startCommand(0, ++startId);
                    lastStartId.put(cls, startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Class<?> cls : live.keySet().toArray(new Class<?>[0])) {
                ServiceController<? extends Service> controller = live.get(cls);
                ShadowService shadow = shadowOf(controller.get());
                int stopId = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
                if (shadow.isStoppedBySelf() && (stopId == 0 || Integer.valueOf(stopId).equals(lastStartId.get(cls)))) {
                    ShadowLooper.idleMainLooper();
                    live.remove(cls).destroy();
                    busy = true;
                }
            }
        }
    }

    /** Runs everything until the condition holds; work on other threads (network, AsyncTask) is waited for. */
    public void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }
}
