/*
 * Reads the metadata of a bundled asset on a background thread and hands the result to the
 * listener on the main thread. doInBackground takes the first descriptor and points a
 * MediaMetadataRetriever at its byte range. Whichever way it leaves, it releases the retriever and
 * closes the descriptor, and onPostExecute then delivers the info.
 */
package com.ralneria.takteriong.insurance.xxmix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the metadata of a bundled asset file, then closes its descriptor.
 */
public class AssetFileLoadTask extends AsyncTask<AssetFileDescriptor, Void, MetadataInfo>
        implements TrackInfoTask {

    private final TrackInfoListener listener;

    public AssetFileLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected MetadataInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length are needed because an asset descriptor can cover a slice
            // of a larger packaged file rather than a file of its own.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return MetadataLoadTask.read(retriever);
        } catch (RuntimeException e) {
            // An unreadable source makes the retriever throw, and the listener then gets an empty
            // info instead of nothing.
            return MetadataInfo.empty();
        } finally {
            MetadataLoadTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(MetadataInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
