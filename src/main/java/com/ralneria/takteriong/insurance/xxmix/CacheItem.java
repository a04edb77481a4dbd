package com.ralneria.takteriong.insurance.xxmix;

/**
 * One entry of a cache map: the download/playback state of a URI and its file in the cache
 * directory.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public boolean permanent;
    /**
     * The bare name of the cached file inside the cache directory, "" when none was set.
     */
    public String localFilename = "";
    public int progress;

    /**
     * A new item for a URI the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
