package com.ralneria.takteriong.insurance.xxmix;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the metadata of the audio file at a URL (or local path).
 */
public class MetadataLoadTask extends AsyncTask<String, Void, MetadataInfo> implements TrackInfoTask {

    private final TrackInfoListener listener;

    public MetadataLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected MetadataInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return MetadataInfo.empty();
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(MetadataInfo info) {
        listener.onTrackInfoLoaded(info);
    }

    /**
     * The title becomes the stream title, the bitrate (bits/s) is kept in kbps; empty() when the
     * file has neither.
     */
    static MetadataInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return MetadataInfo.empty();
        }
        MetadataInfo info = new MetadataInfo(title);
        if (bitrate != null) {
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing is left to free.
        }
    }
}
