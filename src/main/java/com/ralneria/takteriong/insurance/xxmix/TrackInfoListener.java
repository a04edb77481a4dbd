package com.ralneria.takteriong.insurance.xxmix;

/**
 * Receives the result of a track-info task.
 */
public interface TrackInfoListener {
    void onTrackInfoLoaded(MetadataInfo info);
}
