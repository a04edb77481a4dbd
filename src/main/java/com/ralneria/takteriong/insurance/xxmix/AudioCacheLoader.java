/*
 * Loads one cache file in the background so its map can be shared. onHandleIntent resolves the
 * FILENAME extra to an app-private file, fills a fresh map through read and registers that map. It
 * then reports the outcome as a local broadcast whose action ends in the result word. The
 * broadcast repeats FILENAME and MERGE_AND_DELETE, so the receiver knows which file was loaded and
 * what to do next.
 */
package com.ralneria.takteriong.insurance.xxmix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map, registers it with
 * AudioCacheService.registerMap and answers LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it cannot be read. MERGE_AND_DELETE is passed back with the answer.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * AudioCacheUpdater also uses this to fill a map from an existing file. The stream is closed
     * even when map.read throws.
     */
    static void read(File file, AudioCacheMap map) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            map.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.ralneria.takteriong.insurance.xxmix.extra.MERGE_AND_DELETE", false);
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(fileName);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The loaded map gets no MapCallback.
                AudioCacheMap map = new AudioCacheMap(null);
                read(file, map);
                AudioCacheService.registerMap(fileName, map);
                result = "LOADED";
            } catch (IOException e) {
                // A truncated file shows up as an IOException from the DataInputStream, and the
                // map is then not registered.
                result = "ERROR";
            }
        }
        // For example, a missing file sends the action ending in ".broadcast.FILE_NOT_FOUND".
        Intent broadcastIntent = new Intent("com.ralneria.takteriong.insurance.xxmix.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
