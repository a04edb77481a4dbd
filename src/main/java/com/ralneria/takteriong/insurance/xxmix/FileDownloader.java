/*
 * onStartCommand keys each request by FROM_URI in downloads and queues a Download on a
 * single-thread executor, so requests run in arrival order and a second request for a URI already
 * held is dropped. Each Download runs on the worker thread: download opens the connection, fetch
 * checks status and MIME type and copies the body into TO_PATH while broadcasting progress, and
 * run turns the outcome into one final broadcast. The downloads map is touched only on the main
 * thread. The worker reaches it by posting its removal to mainHandler, after which the service
 * stops if the map is empty.
 */
package com.ralneria.takteriong.insurance.xxmix;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the extras of the request
 * (AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT ...). The CANCEL action stops the download of
 * FROM_URI, queued or running. The service stops itself when no download is left.
 */
public class FileDownloader extends Service {

    /**
     * Minimum time between two timed PROGRESS broadcasts of one download; a last PROGRESS is still
     * sent when the copy completes.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Keyed by FROM_URI; holds queued and running downloads until the removal posted from
     * Download.run, so it is also the busy check before stopSelf.
     */
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * One worker thread: a queued download waits until every earlier one has finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Workers post their map removals through this handler, so downloads stays confined to the
        // main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromURI = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI");
        // START_NOT_STICKY below means a download interrupted by process death is not redelivered.
        if ("com.ralneria.takteriong.insurance.xxmix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.get(fromURI);
            if (download != null) {
                // Only sets the flag; a queued download ends CANCELLED when it reaches the worker,
                // and its own run removes the entry.
                download.cancel();
            } else if (downloads.isEmpty()) {
                // A CANCEL for an unknown URI that started an idle service would otherwise leave
                // it running.
                stopSelf();
            }
        } else if (fromURI != null && !downloads.containsKey(fromURI)) {
            // The whole extras bundle is kept so every broadcast of this download can carry it.
            Download download = new Download(intent.getExtras());
            downloads.put(fromURI, download);
            executor.execute(download);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Running copies stop at their next read; shutdown still lets queued tasks run, and each
        // then sees cancelled and ends CANCELLED.
        for (Download download : downloads.values()) {
            download.cancel();
        }
        executor.shutdown();
        super.onDestroy();
    }

    private final class Download implements Runnable {
        private final Bundle request;
        private final String fromURI;
        private final String toPath;
        /**
         * Written on the main thread and read on the worker, hence volatile.
         */
        private volatile boolean cancelled;
        /**
         * Set once TO_PATH is opened for writing; a download that then fails leaves no part file.
         */
        private boolean written;

        Download(Bundle request) {
            this.request = request;
            fromURI = request.getString("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI");
            toPath = request.getString("com.ralneria.takteriong.insurance.xxmix.extra.TO_PATH");
        }

        /**
         * Called on the main thread; the download stops at its next read.
         */
        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            String action;
            Bundle result = new Bundle();
            // An IOException from connecting, reading or writing becomes ERROR, with the exception
            // text as ERROR_MESSAGE.
            try {
                action = download(result);
            } catch (IOException e) {
                action = "com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.ERROR";
                result.putString("com.ralneria.takteriong.insurance.xxmix.extra.ERROR_MESSAGE", e.toString());
            }
            // Any ending other than DOWNLOADED after TO_PATH was opened removes the partial file;
            // for example, a cancel after three 8192-byte chunks deletes a 24576-byte file.
            if (written && !"com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                new File(toPath).delete();
            }
            // Sent from the worker before the entry is removed, so a new request for the same URI
            // arriving in between is still dropped.
            broadcast(action, result);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloads.remove(fromURI);
                    if (downloads.isEmpty()) {
                        stopSelf();
                    }
                }
            });
        }

        /**
         * Returns the broadcast action that ends the download; a refused answer puts ERROR_MESSAGE in
         * result.
         */
        private String download(Bundle result) throws IOException {
            // A download cancelled while queued ends here with no DOWNLOADING broadcast and no
            // connection.
            if (cancelled) return "com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.CANCELLED";
            broadcast("com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.DOWNLOADING", null);
            // disconnect in the finally below runs whether fetch returns or throws.
            HttpURLConnection connection = (HttpURLConnection) new URL(fromURI).openConnection();
            try {
                return fetch(connection, result);
            } finally {
                connection.disconnect();
            }
        }

        private String fetch(HttpURLConnection connection, Bundle result) throws IOException {
            String accept = request.getString("com.ralneria.takteriong.insurance.xxmix.extra.ACCEPT_HEADER");
            if (accept != null) {
                // Must be set before getResponseCode, which sends the request.
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Integer division passes only 200–299: 204/100 is 2 and continues, 304/100 is 3 and
            // ends with "HTTP 304 ..." before any file is opened.
            if (status / 100 != 2) {
                result.putString("com.ralneria.takteriong.insurance.xxmix.extra.ERROR_MESSAGE", "HTTP " + status + " " + fromURI);
                return "com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.ERROR";
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Parameters and case are dropped before the lookup: "Audio/MPEG; charset=x"
                // becomes "audio/mpeg", so the list must hold lower-case bare types.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptables = request.getStringArrayList("com.ralneria.takteriong.insurance.xxmix.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptables != null && unacceptables.contains(mimeType)) {
                    result.putString("com.ralneria.takteriong.insurance.xxmix.extra.ERROR_MESSAGE", mimeType + " refused: " + fromURI);
                    return "com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.ERROR";
                }
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toPath);
            // Set only after the file exists, so a failure before this point never deletes a file
            // already at TO_PATH.
            written = true;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so a cancel takes effect within
                    // one buffer; the finally still closes both streams.
                    if (cancelled) return "com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.CANCELLED";
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always broadcasts; later
                    // chunks only once 500 ms have passed.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcastProgress(progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel arriving after the last read still wins over DOWNLOADED, so run deletes the
            // file.
            if (cancelled) return "com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.CANCELLED";
            // Listeners see the full byte count even when the last timed broadcast came earlier.
            broadcastProgress(progressBytes, totalBytes);
            return "com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.DOWNLOADED";
        }

        private void broadcastProgress(long progressBytes, long totalBytes) {
            Bundle progress = new Bundle();
            progress.putLong("com.ralneria.takteriong.insurance.xxmix.extra.PROGRESS_BYTES", progressBytes);
            progress.putLong("com.ralneria.takteriong.insurance.xxmix.extra.TOTAL_BYTES", totalBytes);
            broadcast("com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.PROGRESS", progress);
        }

        private void broadcast(String action, Bundle extras) {
            Intent intent = new Intent(action);
            // Receivers match only if their IntentFilter includes this category.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtras(request);
            if (extras != null) {
                // Added after the request extras, so a result key that is also in the request
                // overwrites it.
                intent.putExtras(extras);
            }
            broadcastManager.sendBroadcast(intent);
        }
    }
}
