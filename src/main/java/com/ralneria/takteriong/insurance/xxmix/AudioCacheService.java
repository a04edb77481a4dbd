/*
 * Keeps one active audio cache map, which records for each URI whether it is cached, at which path
 * and with what status, and drives separate services that download files, save and load maps, and
 * record downloads in maps that are not active. It starts those services with intents and hears
 * their results through four local broadcast receivers registered in onCreate, then republishes
 * the outcomes as its own AudioCache local broadcasts. currentFile and cacheMap name the active
 * map, while loadingFile, savingFile and queuedFile guard the load and save in flight.
 * pendingDownloads and activeTasks track downloads, and lastActivityTime against lastSaveTime
 * decides whether a save is due. When the last counted download ends, the map is saved and the
 * service leaves the foreground.
 */
package com.ralneria.takteriong.insurance.xxmix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {

    /**
     * URIs whose download has been seen to start, either through download() or through a
     * DOWNLOADING broadcast. The set is created on first add and set back to null when its last
     * entry is removed, so null counts as empty everywhere.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads counted for foreground mode. Only download() increments it, just before
     * it calls startForeground. Each end event for a counted download decrements it, clamped at
     * zero, and reaching zero triggers saveCurrent and stopForeground(true).
     */
    private int activeTasks;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Turns deletions reported by a map into local broadcasts: success becomes DELETED with the
     * name and path, and failure becomes ERROR with a formatted message. selectFile and
     * mergeAndDelete attach it to each map they make active.
     */
    private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback() {
        @Override
        public void onFileDeleted(String fileName, String cachePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fileName, cachePath);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, cachePath));
            }
        }
    };
    /**
     * Created at field initialisation with mapCallback, which is declared just above and so is
     * already set here. onCreate replaces it when it is null or AudioCacheMap.EMPTY and attaches
     * statusCallback.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);
    /**
     * Attached as the status listener of each active map. Every status change counts as activity,
     * so stamping lastActivityTime makes hasUnsavedChanges true until the next SAVED. The change
     * is then broadcast as STATUS_CHANGE and passed to statusListener when that is set.
     */
    private CacheListener.StatusListener statusCallback = new CacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState status) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Optional second receiver of status changes. While it is null, only the broadcast is sent.
     */
    private CacheListener.StatusListener statusListener;

    /**
     * Static registry from a map file name to its in-memory map, shared across every instance in
     * the process. startSave uses it to hand a map to the saver by name alone. It is created on
     * the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored. A null map removes the entry instead of storing it, which
     * is how mergeAndDelete drops a merged map. For example, registerMap("x", null) on a registry
     * that does not exist yet creates an empty registry and removes nothing.
     */
    public static void registerMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMap != null) {
            cacheMaps.put(fileName, cacheMap);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Reads the flag that markNotFound writes, stored in the private preferences file
     * "AudioCacheService" under "notfound_" plus the name. An empty name returns false without
     * reading preferences. fileName must be non-null, because length() is called before any check.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() <= 0) return false;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        return preferences != null && preferences.getBoolean("notfound_" + fileName, false);
    }
    /**
     * Sets the flag to true and never clears it. apply() writes to disk in the background but
     * updates the in-memory preferences at once, so an isNotFound call made afterwards already
     * sees true. It runs after a merge and when a merge-load reports FILE_NOT_FOUND.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    // Merges the map loaded from fileName into the current one, then deletes the loaded file.
    private boolean mergeAndDelete(String fileName) {

        // The current file is refused, because merging it and then deleting its file and registry
        // entry would remove the active map's own storage.
        if (fileName == null || fileName.length() <= 0) return false;
        if (fileName.equals(currentFile)) return false;

        // The loaded map must already be registered under fileName. Without that entry nothing is
        // merged, the file is kept, and the LOADED handler broadcasts nothing.
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) return false;

        // The loaded map is about to become active, so it must report deletions and status changes
        // through this service.
        map.mapCallback = mapCallback;
        map.statusListener = statusCallback;
        // The merge runs into the loaded map: map.mergeFrom(cacheMap) copies the active map's
        // entries into it. The loaded map then becomes active and is registered under currentFile.
        // Example: active map C under "main" and loaded map L under "old"; afterwards L holds C's
        // entries, cacheMap is L, and "main" maps to L. The identity check stops a map from
        // merging into itself.
        if (map != cacheMap && cacheMap != null) {
            map.mergeFrom(cacheMap);
        }
        cacheMap = map;
        registerMap(currentFile, cacheMap);

        // getFileStreamPath resolves the bare name inside the app's private files directory, where
        // the loaded map file is looked for.
        File file = getFileStreamPath(fileName);
        String path = file.getAbsolutePath();

        // The file is deleted by a FileDeleteTask whose result is ignored. A failed delete still
        // lets the name be flagged and unregistered below and the merge reported as done.
        if (file.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean result) {
                    // the result of the deletion is ignored
                }
            });
            task.execute(path);
        }
        // These two steps run whether or not the file existed, so the merged name is flagged as
        // not found and no longer resolves through getCacheMap.
        markNotFound(this, fileName);
        registerMap(fileName, null);
        return true;
    }

    /**
     * Builds one builder lazily and reuses it for the foreground notification in download() and
     * for the PROGRESS updates. It uses channel "audio_cache", which onCreate creates on Android O
     * and later. Ongoing and alert-once mean repeated progress posts on the same id do not alert
     * again. Because the builder is shared, content text set by one caller stays until another
     * replaces it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * Returns the part after the last '/', or after the last '\\' only when there is no '/'.
     * "a/b\\c.mp3" gives "b\\c.mp3", "d:\\x\\y.mp3" gives "y.mp3", "y.mp3" is returned unchanged,
     * and null gives "".
     */
    private static String baseName(String path) {
        if (path == null) return "";
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * ArraySet ignores duplicates, so a URI added by both download() and a DOWNLOADING broadcast
     * is stored once and one removal clears it.
     */
    private void addPendingDownload(String fromURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromURI);
    }

    /**
     * Returns null for a null or empty name and also before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Accepts results only for the name in savingFile; results for any other name are ignored.
     * Every accepted outcome clears savingFile and starts any load waiting in queuedFile. Only
     * SAVED advances lastSaveTime, so after CANCELLED or ERROR hasUnsavedChanges stays true and
     * the next saveCurrent tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralneria.takteriong.insurance.xxmix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // From here on, only a status change newer than this moment counts as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    // savingFile is cleared before the queued load starts, so the next startSave
                    // for this name is no longer skipped.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.ralneria.takteriong.insurance.xxmix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.ralneria.takteriong.insurance.xxmix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    /**
     * Name of the save in flight, or "" when there is none. startSave skips a new save for the
     * same name while it is set.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFile;

    /**
     * Relays AudioCacheLoader results. A plain LOADED is accepted only while currentFile still
     * names that file, so a load for a file that was switched away from is dropped; it still ends
     * that load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED arrives in two kinds, told apart by MERGE_AND_DELETE.
            if ("com.ralneria.takteriong.insurance.xxmix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A merge-load folds the loaded map into the active one through mergeAndDelete
                    // and broadcasts LOADED only when that merge happened. loadingFile is left as
                    // it is on this path.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ralneria.takteriong.insurance.xxmix.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(fileName)) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        selectFile(fileName, true);
                        if (fileName.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    } else if (fileName.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.ralneria.takteriong.insurance.xxmix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.ralneria.takteriong.insurance.xxmix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.ralneria.takteriong.insurance.xxmix.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.ralneria.takteriong.insurance.xxmix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.ralneria.takteriong.insurance.xxmix.extra.MERGE_AND_DELETE", false);
                // An ERROR from a merge-load is dropped completely.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or "" when there is none. startLoad returns early for the same
     * name while it is set, and an accepted LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that
     * name clears it.
     */
    private String loadingFile;

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts to record
     * downloads made for a map that is not active. The results are keyed by the URI in KEY, not by
     * a map name. Only downloads found in pendingDownloads take part in the task count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralneria.takteriong.insurance.xxmix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromURI = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    String path = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ralneria.takteriong.insurance.xxmix.extra.AUTOPLAY", false);
                    // The play intent is fired before the bookkeeping. A PendingIntent that has
                    // already been cancelled is ignored, so autoplay silently does nothing.
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.ralneria.takteriong.insurance.xxmix.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A pending URI ends a counted task. Any other URI still has DOWNLOADED
                    // broadcast but leaves activeTasks and the foreground state alone.
                    if (isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, path);
                        // The clamp keeps the count from going negative when a URI became pending
                        // through a DOWNLOADING broadcast without download() having counted it. In
                        // that case 0 becomes -1 and is clamped back to 0, which still saves and
                        // stops the foreground.
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromURI, path);
                    }
                }
            } else if ("com.ralneria.takteriong.insurance.xxmix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellations and errors from the updater broadcast nothing and only close the
                // pending task.
                String fromURI = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ralneria.takteriong.insurance.xxmix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each one carries the map name it was started for, and
     * isCurrentFile records whether that is the active map. Events for another map still update
     * the active map when it already holds the URI. For another map, DOWNLOADED is also passed to
     * AudioCacheUpdater. The action checks are separate ifs, but an intent has one action, so at
     * most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.AUDIO_CACHE_FILENAME");
            // Computed once for every action. A missing name counts as not current.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFile);
            if ("com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                        (isCurrentFile || cacheMap.hasItem(fromURI))) {
                    String toPath = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.TO_PATH");
                    // The URI is added to pendingDownloads even when download() did not start it,
                    // so the later end events treat it as pending.
                    cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromURI);
                    broadcastDownloading(fromURI, toPath);
                }
            }
            if ("com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // The active map is updated when the download belongs to it or it already
                    // knows the URI. It is marked cached and DOWNLOADED before the autoplay intent
                    // fires and DOWNLOADED is broadcast.
                    if (isCurrentFile || cacheMap.hasItem(fromURI)) {
                        String toPath = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.TO_PATH");
                        cacheMap.setCached(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ralneria.takteriong.insurance.xxmix.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.ralneria.takteriong.insurance.xxmix.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // taskPending is captured before the removal below, because removing the
                        // URI first would make isPending false and the task would never be closed.
                        boolean taskPending = isCurrentFile || isPending(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);
                        // Downloads for the current file close a task even if they were not found
                        // in pendingDownloads.
                        if (taskPending) {
                            activeTasks--;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another map, recording the download is left to AudioCacheUpdater,
                    // started as a foreground service. Its SAVED, CANCELLED and ERROR results come
                    // back to AudioCacheUpdaterReceiver. When the active map also holds the URI,
                    // both this block and the one above run.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.TO_PATH");

                        // The name, URI and path are all required. Without any one of them the
                        // other map is not updated.
                        if (fileName != null
                                && !fileName.isEmpty()
                                && fromURI != null
                                && !fromURI.isEmpty()
                                && toPath != null
                                && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.ralneria.takteriong.insurance.xxmix.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies every original extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so the updater receives them too.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            // After putExtras() is called, otherwise it may be overwritten.
                            updateIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.AUDIO_CACHE_FILENAME", fileName);
                            // KEY and PATH are the extra names AudioCacheUpdaterReceiver reads
                            // back from the updater's broadcasts.
                            updateIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.KEY", fromURI);
                            updateIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                        (isCurrentFile || cacheMap.hasItem(fromURI))) {
                    // Missing extras default to 0. The longs are cast to int for setProgress, so
                    // sizes of 2^31 bytes or more wrap. For example, 3,000,000,000 becomes
                    // -1,294,967,296.
                    long progressBytes = intent.getLongExtra("com.ralneria.takteriong.insurance.xxmix.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ralneria.takteriong.insurance.xxmix.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.TO_PATH");
                    String notificationText = "";
                    if (toPath != null) {
                        // The notification shows only the file name of the target path, or "" when
                        // the path is missing.
                        notificationText = baseName(toPath);
                    }
                    // Notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(notificationText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posts under the same id that download() passes to startForeground, so it
                    // replaces the foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                        (isCurrentFile || cacheMap.hasItem(fromURI))) {
                    // A cancellation records the status and closes the task but broadcasts
                    // nothing.
                    cacheMap.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                        (isCurrentFile || cacheMap.hasItem(fromURI))) {
                    cacheMap.setStatus(fromURI, CacheItem.CacheState.ERROR);
                    // With a message, the ERROR broadcast puts that message in FILE, unlike
                    // broadcastErrorMessage, which sends the URI in FILE and the message in
                    // ERROR_MESSAGE. Without a message, the generic error with an empty FILE is
                    // sent.
                    String errorFile = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.ERROR_MESSAGE");
                    if (errorFile != null && errorFile.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ralneria.takteriong.insurance.xxmix.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILE", errorFile);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Saves the active map under currentFile only when something changed since the last SAVED. It
     * is called when the last counted task ends and in onDestroy.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver with only that name, so the
     * map can be found through getCacheMap. A second save for the same name is dropped while the
     * first is in flight. A save under another name still starts and replaces savingFile, after
     * which the receiver ignores the first save's result.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (fileName.equals(savingFile)) {
                return;
            }
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.registerMap(fileName, cacheMap);
            saveIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME", fileName);
            savingFile = fileName;
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * Both times start at 0, so this is false until the first status change is recorded.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Always saves the active map, under whatever name is given. A save for "b" while "a" is
     * active writes the active map as "b" and also registers it under "b".
     */
    final void saveFile(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * This method and the accessors below forward to the active map. After onDestroy sets cacheMap
     * to null, they return CacheItem.empty(), false or "", or do nothing.
     */
    public final CacheItem getItem(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromURI);
        }
        return CacheItem.empty();
    }

    public final void setProgress(String fromURI, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromURI, progress);
        }
    }

    public final boolean hasItem(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromURI);
        }
        return false;
    }

    public final boolean isCached(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromURI);
        }
        return false;
    }
    public final void setCached(String fromURI, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fromURI, cached);
        }
    }
    public final String getCachePath(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getCachePath(fromURI);
        }
        return "";
    }

    public final void setStatus(String fromURI, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromURI, status);
        }
    }

    /**
     * Downloads without overwriting a cached file and without autoplay.
     */
    public final boolean downloadDefault(String fromURI) {
        return download(fromURI, false, false, null);
    }

    /**
     * Returns true if the URI is already pending, already cached, or a download was started.
     * Returns false with no map, an empty URI, or no connection. Only a started download
     * increments activeTasks and enters the foreground.
     */
    public final boolean download(String fromURI, boolean overwrite, boolean autoplay, PendingIntent playIntent) {

        // This check comes before the map and URI checks, so a URI already pending returns true
        // even when there is no active map.
        if (isPending(fromURI)) {
            return true;
        }

        // Built before the checks but used only when a download starts. The empty text clears a
        // file name left on the shared builder by an earlier PROGRESS update.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            // A cached entry is reused only when its file still exists. If the file has gone, the
            // code falls through and downloads it again.
            if (!overwrite && cacheMap.isCached(fromURI)) {
                String cachePath = cacheMap.getCachePath(fromURI);
                if (new File(cachePath).exists()) {
                    cacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromURI, cachePath);
                    return true;
                }
            }
            // Without a connection nothing is counted or queued and the method returns false.
            // Otherwise activeTasks++ and startForeground come first, and each counted download's
            // end event later undoes them.
            if (NetworkChecker.isConnected()) {
                activeTasks++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromURI, CacheItem.CacheState.QUEUED);
                // The result of mkdirs is not checked, so a directory that already exists does not
                // stop the download.
                File fileDirectory = new File(cacheMap.getDirectory());
                fileDirectory.mkdirs();
                // The path is created and stored, and TO_PATH is then read back from the map, so
                // the downloader writes to the path the map holds.
                String cachePath = cacheMap.createPath(fromURI);
                cacheMap.setPath(fromURI, cachePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI", fromURI);
                downloadIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.TO_PATH", cacheMap.getCachePath(fromURI));
                downloadIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.ACCEPT_HEADER",
                        "audio/*");
                downloadIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.AUTOPLAY", autoplay);
                // The download is tagged with the map that is active now. If another file becomes
                // active before it ends, FileDownloaderReceiver treats the result as belonging to
                // another map.
                downloadIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    downloadIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.AUTOPLAY_INTENT", playIntent);
                }
                // The intent always carries false here. The overwrite parameter only decides
                // whether the existing-cache check above is skipped.
                downloadIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.OVERWRITE", false);
                ArrayList<String> unacceptables = new ArrayList<>();
                // text/html responses are listed as unacceptable for an audio download.
                unacceptables.add("text/html");
                downloadIntent.putStringArrayListExtra("com.ralneria.takteriong.insurance.xxmix.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptables);
                startService(downloadIntent);
                // Marking the URI pending makes a repeated call return early at the top, and lets
                // the end broadcasts close this counted task.
                addPendingDownload(fromURI);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only with a map, a non-empty URI and a network connection, and returns true for any
     * cached URI. The actual deletion result is reported later through the callback as DELETED or
     * ERROR. An empty path changes nothing. A file that is already gone clears the cached flag at
     * once, with no broadcast.
     */
    public final boolean delete(String fromURI) {
        if (cacheMap != null && fromURI != null && fromURI.length() > 0 && NetworkChecker.isConnected()) {
            if (cacheMap.isCached(fromURI)) {
                String cachePath = cacheMap.getCachePath(fromURI);
                if (cachePath != null && cachePath.length() > 0) {
                    if (new File(cachePath).exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean result) {
                                if (result) {
                                    cacheMap.setCached(fromURI, false);
                                    cacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromURI, cachePath);
                                } else {
                                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, cachePath));
                                }
                            }
                        });
                        task.execute(cachePath);
                    } else {
                        cacheMap.setCached(fromURI, false);
                        cacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * False when the set is null or the URI is null.
     */
    final boolean isPending(String fromURI) {
        return pendingDownloads != null
                && fromURI != null
                && pendingDownloads.contains(fromURI);
    }

    /**
     * Name of the active map. It is "" until selectFile runs and is package-visible.
     */
    String currentFile = "";
    private String queuedFile = "";
    /**
     * Millisecond times of the last status change and of the last SAVED result for savingFile.
     * Their order decides hasUnsavedChanges.
     */
    private long lastActivityTime, lastSaveTime;

    /**
     * When no map is registered for the name, a fresh empty map becomes active and is registered
     * at once, and a load is started. The LOADED for that name later calls back here with
     * overwrite true. An existing map is made active without a load, and overwrite decides whether
     * the previous map's entries are merged into it.
     */
    final void selectFile(String fileName, boolean overwrite) {

        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.statusListener = statusCallback;
            registerMap(fileName, cacheMap);
            startLoad(fileName);
        } else {
            map.mapCallback = mapCallback;
            map.statusListener = statusCallback;
            if (overwrite && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }

        // Set after cacheMap so the name and map change together. A null name leaves currentFile
        // null, because registerMap and startLoad ignore it.
        currentFile = fileName;
    }

    /**
     * Does nothing for an empty name or one already loading. Otherwise it starts AudioCacheLoader
     * with just the name and clears queuedFile when it named this file.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (fileName.equals(loadingFile)) return;
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(loadIntent);
            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Each helper sends a local broadcast with CATEGORY_DEFAULT. This is the same category that
     * the filters in onCreate require for the broadcasts this service receives.
     */
    final void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralneria.takteriong.insurance.xxmix.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralneria.takteriong.insurance.xxmix.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String fromURI, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralneria.takteriong.insurance.xxmix.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralneria.takteriong.insurance.xxmix.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralneria.takteriong.insurance.xxmix.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike, so receivers see only the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralneria.takteriong.insurance.xxmix.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralneria.takteriong.insurance.xxmix.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is sent as its enum name, so status must be non-null.
     */
    final void broadcastStatusChange(String fromURI, CacheItem.CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralneria.takteriong.insurance.xxmix.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the error with an empty FILE and no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralneria.takteriong.insurance.xxmix.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String fromURI, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralneria.takteriong.insurance.xxmix.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(broadcastIntent);
    }



    /**
     * Set in onCreate. Every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager  = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O. This one has low importance, is hidden on the lock
        // screen and has no badge, lights or vibration. It carries the "audio_cache" id that the
        // notification builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
        }

        // A map that is missing or is the EMPTY placeholder is replaced so the accessors have a
        // real map to forward to.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            // Each receiver is registered once, guarded by its field being null, and onDestroy
            // unregisters it and clears the field.
            IntentFilter filter = new IntentFilter("com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralneria.takteriong.insurance.xxmix.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver,
                        filter
                );
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralneria.takteriong.insurance.xxmix.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ralneria.takteriong.insurance.xxmix.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralneria.takteriong.insurance.xxmix.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver,
                        filter
                );
                // No save counts as in flight when the service starts. loadingFile is reset the
                // same way below.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralneria.takteriong.insurance.xxmix.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ralneria.takteriong.insurance.xxmix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ralneria.takteriong.insurance.xxmix.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralneria.takteriong.insurance.xxmix.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver,
                        filter
                );
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralneria.takteriong.insurance.xxmix.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ralneria.takteriong.insurance.xxmix.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ralneria.takteriong.insurance.xxmix.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                        updaterReceiver,
                        filter
                );
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // action is read without a null check, so each start intent must carry one. START and
        // SET_ITEM do nothing beyond having the service started.
        String action = intent.getAction();
        if (action.equals("com.ralneria.takteriong.insurance.xxmix.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.ralneria.takteriong.insurance.xxmix.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. If both are empty, saveFile and
            // startLoad ignore the request.
            if ((fileName == null || fileName.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // With ONLY_IF_CHANGED the save happens only when something changed since the last
            // SAVED. Without it the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ralneria.takteriong.insurance.xxmix.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.ralneria.takteriong.insurance.xxmix.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            startLoad(fileName);
        } else if (action.equals("com.ralneria.takteriong.insurance.xxmix.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else {
            if (action.equals("com.ralneria.takteriong.insurance.xxmix.AudioCache.action.DOWNLOAD")) {
                String fromURI = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.ralneria.takteriong.insurance.xxmix.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.ralneria.takteriong.insurance.xxmix.extra.AUTOPLAY", false);
                PendingIntent playIntent = intent.getParcelableExtra("com.ralneria.takteriong.insurance.xxmix.extra.AUTOPLAY_INTENT");
                download(fromURI, overwrite, autoplay, playIntent);
            } else if (action.equals("com.ralneria.takteriong.insurance.xxmix.AudioCache.action.DELETE")) {
                String fromURI = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI");
                delete(fromURI);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means onRebind is called when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {

        // The receivers are removed before the final save, so that save's SAVED result is no
        // longer handled here and lastSaveTime stays as it was.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save still registers the map under currentFile before starting the saver.
        saveCurrent();

        // The map may still sit in the static registry, so its callbacks are detached to stop it
        // calling into this service. With cacheMap null, the public accessors return their
        // defaults.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only the base behaviour runs. The cache is not trimmed here.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
