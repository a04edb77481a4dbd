package com.ralneria.takteriong.insurance.xxmix;

/**
 * Implemented by the cache service; its StatusListener hears every status change of a cache item.
 */
public interface CacheListener {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }
}
