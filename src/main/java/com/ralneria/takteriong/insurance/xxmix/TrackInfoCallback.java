package com.ralneria.takteriong.insurance.xxmix;

/**
 * Receives a track's artist, album and year; null when there is none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
