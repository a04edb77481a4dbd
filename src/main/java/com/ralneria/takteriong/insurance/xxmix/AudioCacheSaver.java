/*
 * Saves a registered cache map to its app-private file on a background worker and runs as a
 * foreground service while it exists. onHandleIntent looks the map up by FILENAME through
 * AudioCacheService.getCacheMap and writes it with write. It then sends a local broadcast whose
 * action ends in the result word and which carries FILENAME. AudioCacheUpdater shares write and
 * fileNotification.
 */
package com.ralneria.takteriong.insurance.xxmix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerMap) to that app-private
 * file and answers SAVED, CANCELLED (no map is registered, so nothing is written) or ERROR.
 * It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a foreground cache-file service, on the channel AudioCacheService
     * creates.
     */
    static Notification fileNotification(Context context) {
        // The channel id "audio_cache" must match the channel AudioCacheService creates.
        // setOnlyAlertOnce keeps a repeated post of this notification from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // FileOutputStream replaces any earlier content, so afterwards the file holds only this
        // map's entries.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(context.getFileStreamPath(fileName)));
        try {
            // map.write holds the map's lock for the whole write, so the service's changes wait
            // and the file gets one consistent snapshot.
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service goes foreground as soon as it is created. AudioCacheUpdater posts under the
        // same notification id, so the two share one notification slot.
        startForeground(R.id.audio_cache_file_notification, fileNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result;
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // For example, when no map is registered the action ends in ".broadcast.CANCELLED" and no
        // file is touched.
        Intent broadcastIntent = new Intent("com.ralneria.takteriong.insurance.xxmix.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
