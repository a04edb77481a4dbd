/*
 * Each intent is handled on the IntentService worker thread, one at a time. Its extras name the
 * track, the playlist folder used for assets, and the sound type. The type picks both the shared
 * folder and the MediaStore flag column. The MediaStore row and the default setting are written
 * only after the copy completes, and the outcome goes out as a local broadcast.
 */
package com.ralneria.takteriong.insurance.xxmix;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it (a bundled
 * asset or a URL) into the shared Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and sets it as that type's default. Broadcasts RINGTONE_SET, or ERROR when the copy fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE are extra keys of the incoming intent;
     * RINGTONE_SET and ERROR are the actions that broadcast() sends.
     */
    static final String AUDIO_ITEM = "com.ralneria.takteriong.insurance.xxmix.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.ralneria.takteriong.insurance.xxmix.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.ralneria.takteriong.insurance.xxmix.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.ralneria.takteriong.insurance.xxmix.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.ralneria.takteriong.insurance.xxmix.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // IntentService gives this name to its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra becomes TYPE_RINGTONE.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        String isType;
        // Any type other than notification or alarm, ringtone included, falls to default and uses
        // the Ringtones folder and the IS_RINGTONE flag.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                isType = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                isType = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                isType = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The file name comes from the item's url through AudioItem.getFileName; the folder is the
        // shared one chosen above and is made by mkdirs if missing.
        File file = new File(dir, AudioItem.getFileName(item.url));

        // Assets are opened as onPrepareDialog does: the playlist folder, if set, comes first.
        dir.mkdirs();
        // Both streams close when the block ends. An asset path gets the folder prefix only when
        // folder is neither null nor empty, so folder audio and url x.mp3 open audio/x.mp3, while
        // a null folder opens x.mp3. Items that are not assets are read with URL.openStream.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream();
             OutputStream out = new FileOutputStream(file)) {
            // Copies in 8 KB chunks, writing only the count bytes each read returned, until read
            // gives -1 at end of stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // A failed open, read or write deletes the partial file and returns before any
            // MediaStore change, so the old default is kept.
            file.delete();
            broadcast(ERROR);
            return;
        }

        ContentValues values = new ContentValues();
        // DATA holds the absolute path, the same value the delete below matches on.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName works from the file name's extension and gives null when it
        // does not know it.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // IS_MUSIC is false and only the flag column chosen by the switch is set true.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        values.put(isType, true);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        // A row left by an earlier copy of the same file is replaced.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        // The content URI returned for the new row becomes the default for the chosen type, and
        // then success is broadcast.
        Uri uri = resolver.insert(table, values);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        broadcast(RINGTONE_SET);
    }

    /**
     * LocalBroadcastManager delivers only to receivers in this process that are registered for the
     * action.
     */
    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
