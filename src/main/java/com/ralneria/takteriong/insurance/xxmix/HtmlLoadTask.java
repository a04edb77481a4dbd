package com.ralneria.takteriong.insurance.xxmix;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, 7.html on the stream's server. Its body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class HtmlLoadTask extends AsyncTask<String, Void, MetadataInfo> implements TrackInfoTask {

    /**
     * onError gets the stream URL whose status page failed: -1 the server could not be read,
     * -3 the page was not a status page. onPrepared follows with MetadataInfo.empty().
     */
    public interface Callback {
        void onPrepared(MetadataInfo info);

        void onError(String html, int status);
    }

    private final Callback callback;
    private String errorUrl;
    private int errorStatus;

    public HtmlLoadTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataInfo doInBackground(String... streamUrls) {
        String streamUrl = streamUrls[0];
        String page;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            // The server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return error(streamUrl, -1);
        }
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return error(streamUrl, -3);
        }
        MetadataInfo info = new MetadataInfo(fields[6]);
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return error(streamUrl, -3);
        }
        return info;
    }

    private MetadataInfo error(String url, int status) {
        errorUrl = url;
        errorStatus = status;
        return MetadataInfo.empty();
    }

    @Override
    protected void onPostExecute(MetadataInfo info) {
        if (errorStatus != 0) {
            callback.onError(errorUrl, errorStatus);
        }
        callback.onPrepared(info);
    }
}
