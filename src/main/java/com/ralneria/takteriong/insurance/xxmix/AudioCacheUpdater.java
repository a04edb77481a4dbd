package com.ralneria.takteriong.insurance.xxmix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the map of the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one, and saves that file. The map is the
 * registered one, else the file's content, else a new one. A file flagged not found (merged away
 * and deleted) is not written again: CANCELLED. Answers SAVED or ERROR otherwise; every answer
 * carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.fileNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.ralneria.takteriong.insurance.xxmix.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.KEY");
        String path = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.PATH");
        String result;
        if (AudioCacheService.isNotFound(this, fileName)) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    File file = getFileStreamPath(fileName);
                    if (file.exists()) {
                        AudioCacheLoader.read(file, map);
                    }
                }
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.ralneria.takteriong.insurance.xxmix.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
