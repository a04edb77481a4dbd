package com.ralneria.takteriong.insurance.xxmix;

/**
 * What a track-info task found: a stream server's status (listeners, status, bitrate) and the
 * current song, or a file's title and bitrate. Bitrates are in kbps.
 */
public class MetadataInfo {

    private static final MetadataInfo EMPTY = new MetadataInfo(null);

    private final String streamTitle;
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    MetadataInfo(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    /**
     * The one instance that stands for "no metadata"; callers compare with ==.
     */
    public static MetadataInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }
}
