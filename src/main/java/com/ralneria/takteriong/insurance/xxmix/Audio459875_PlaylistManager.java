/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * each chosen by an action string built from getActionPrefix(). Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static readers such as
 * isLoading can query progress from another component without a reference to this service. Results
 * leave as local broadcasts carrying a filename, playlist id or status name. A loaded or expanded
 * playlist is also passed to AudioService and becomes the static currentPlaylist. A CANCEL intent
 * acts in onStartCommand by marking the current tasks cancelled, which the worker checks after
 * each load or expand.
 */
package com.ralneria.takteriong.insurance.xxmix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio459875_PlaylistManager extends IntentService {
    /**
     * Preferences file for the persisted status, its single key, and the prefix put before every
     * extra name this service writes or reads.
     */
    private final static String PREFS_STORE = "com.ralneria.takteriong.insurance.xxmix.Audio459875.PlaylistManager",
            PREFS_KEY_STATUS = "STATUS",
            EXTRA_PREFIX = "com.ralneria.takteriong.insurance.xxmix.PlaylistManager.extra.";
    /**
     * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast report
     * it, and onDestroy reads it to leave a save uncancelled.
     */
    private volatile PlaylistStatus
            status = PlaylistStatus.UNKNOWN;
    /**
     * Created in onCreate, so every broadcast below relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the load task and also the save task; volatile because onStartCommand and onDestroy
     * set its state from the main thread while the worker thread uses it.
     */
    private volatile Playlist.FileTask loadingTask;
    private volatile Playlist.Expander expandingTask;
    /**
     * Set by a CANCEL intent and not reset anywhere in this class, so each later LOAD or EXPAND
     * handled by this instance ends by reporting cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the currently loaded Playlist.
     */
    private static Playlist currentPlaylist;

    public Audio459875_PlaylistManager() {
        // The name given to the superclass names the worker thread.
        super("Audio459875_PlaylistManager");
    }// Constructor

    /**
     * Creates an Intent for an action that will load a Playlist.
     *
     * @param context  The initiating application context.
     * @param playlistUrl The name of the playlist to load.
     * @return The Intent for performing the action.
     */
    static Intent createLoadIntent(final Context context, final String playlistUrl) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio459875_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistUrl);
        // A max age of 0 makes loadPlaylist accept the file whatever its age, because any value of
        // 0 or less skips the age check.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }// createLoadIntent

    /**
     * Called to do the actual loading of the Playlist.
     *
     * @param url             The URL/filename of the Playlist to load.
     * @param maxAgeMilliSecs The maximum age in millisecs of the Playlist to load.
     * @return The loaded Playlist on success, <code>null</code> otherwise.
     */
    private Playlist loadPlaylist(
            final String url,
            final long maxAgeMilliSecs
    ) {
        // Stays null on a cancelled or failed task, a stale file or an exception; onHandleIntent
        // then reports PLAYLIST_NOT_LOADED unless a cancel flag is set.
        Playlist playlist = null;
        PlaylistStatus status;
        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        this.loadingTask = new Playlist.FileTask();
        if (this.loadingTask != null) {
            try {
                final long now = System.currentTimeMillis();
                this.loadingTask.load(this, url);
                // A cancelled or failed task changes no status here, so the status stays LOADING
                // when called from onHandleIntent.
                if (!this.loadingTask.isCancelled() &&
                        this.loadingTask.state != Playlist.FileTask.State.ERROR) {
                    long age = now - this.loadingTask.timestamp;
                    // Example: with a max age of 86,400,000 and a file timestamp 90,000,000 ms
                    // before now, age exceeds the limit and the result is STALE with no playlist;
                    // a timestamp after now gives a negative age, which is also STALE.
                    if (maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs) {
                        // FRESH is recorded before AudioService receives the playlist;
                        // currentPlaylist is replaced later, in onHandleIntent.
                        playlist = new Playlist(this.loadingTask, this);
                        status = PlaylistStatus.FRESH;
                        setStatus(status);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                    }// if
                }// if
            } catch (final FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (final IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }// try
        }// if
        return playlist;
    }// loadPlaylist

    /**
     * Reads the status persisted by setStatus, so any component with a ContextWrapper can use it;
     * returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_STORE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs
                    .getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }// if
        return status;
    }// readStatus

    /**
     * Prefix for any actions that can be initiated in the
     * PlaylistManager IntentService.
     *
     * @return The prefix for actions.
     */
    public static String getActionPrefix() {
        // Actions are this prefix plus action.LOAD, action.EXPAND, action.SAVE or action.CANCEL,
        // and broadcasts use it plus a broadcast name.
        return "com.ralneria.takteriong.insurance.xxmix.Audio459875.PlaylistManager.";
    }// getActionPrefix

    /**
     * Lets another component replace the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }// setCurrentPlaylist

    /**
     * Called to do the actual saving of the Playlist.
     *
     * @param playlist The Playlist that has to be saved.
     * @param filename The filename to save the Playlist to.
     */
    private void savePlaylist(
            final Playlist playlist,
            final String filename
    ) {
        // A missing playlist or a null or empty filename ends in ERROR_SAVING and an error
        // broadcast, whose filename extra is added only when non-null.
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }// if

        // Needed on the expand-then-save path, which arrives here with the status still EXPANDED;
        // it also makes onDestroy skip cancelling this task.
        this.setStatus(PlaylistStatus.SAVING);

        // Reuses the loadingTask field, so a CANCEL in onStartCommand marks this save task as
        // well.
        this.loadingTask = new Playlist.FileTask(playlist);
        if (this.loadingTask == null) {
            return;
        }// if
        try {
            // State is set by hand here: RUNNING before writing, then DONE or ERROR.
            this.loadingTask.state = Playlist.FileTask.State.RUNNING;
            DataOutputStream output = null;
            try {
                // openFileOutput with MODE_PRIVATE creates or overwrites the named file in the
                // app's private files directory.
                output = new DataOutputStream(
                        new BufferedOutputStream(
                        this.openFileOutput(filename, MODE_PRIVATE)));
                this.loadingTask.write(output);
                this.loadingTask.state = Playlist.FileTask.State.DONE;
            } catch (final IOException e) {
                // Records ERROR and rethrows, so after finally closes the stream the outer catch
                // reports ERROR_SAVING.
                this.loadingTask.state = Playlist.FileTask.State.ERROR;
                throw e;
            } finally {
                if (output != null) {
                    try {
                        // The nested try makes close run even when flush throws; an IOException
                        // from either goes to the outer catch.
                        output.flush();
                    } finally {
                        output.close();
                    }// try
                }// if
            }// try
            // Reached only when writing, flushing and closing all succeeded.
            this.setStatus(PlaylistStatus.SAVED);
            // Playlist saved
            final Intent result = new Intent();
            result.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            this.broadcaster.sendBroadcast(result);
            // Returns so the ERROR_SAVING fallthrough below runs only after the outer catch has
            // handled an IOException.
            return;
        } catch (final IOException e) {
            e.printStackTrace();
        }// try
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }// savePlaylist

    /**
     * Updates the field, then persists the name with commit, which writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_STORE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }// if
        }// if
    }// setStatus

    /**
     * Always sends the current status name, so each caller sets the status first; filename and
     * playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(getActionPrefix() + "broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
        if (filename != null) {
            result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }// if
        if (playlistId != null) {
            result.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }// if
        this.broadcaster.sendBroadcast(result);
    }// broadcastError

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }// getCurrentPlaylist

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }// isExpanding

    /**
     * EXPANDING counts as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }// isLoading

    /**
     * EXPANDING counts as saving too, so during an expand isLoading, isSaving and isExpanding all
     * return true.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }// isSaving

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, so the broadcaster exists on the worker thread.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }// onCreate

    @Override
    public void onDestroy() {
        // Marks a pending or running load cancelled but leaves a save alone while the status is
        // SAVING; a pending or running expand is cancelled through its own cancel method.
        if (this.status != PlaylistStatus.SAVING &&
                this.loadingTask != null &&
                (this.loadingTask.state == Playlist.FileTask.State.PENDING ||
                this.loadingTask.state == Playlist.FileTask.State.RUNNING)) {
            this.loadingTask.state = Playlist.FileTask.State.CANCELLED;
        }// if
        if (this.expandingTask != null &&
                (this.expandingTask.state == Playlist.Expander.State.PENDING ||
                this.expandingTask.state == Playlist.Expander.State.RUNNING)) {
            this.expandingTask.cancel();
        }// if
        super.onDestroy();
    }// onDestroy

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }// if
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // LOADING is persisted before the filename is checked, so an invalid request moves
            // LOADING to ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // The default of 86,400,000 ms (24 hours) applies only when the extra is absent;
            // createLoadIntent always sets it to 0.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24 * 3600 * 1000);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }// if
            Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
            // Checked after the load returns: a cancel flag or a cancelled task wins even over a
            // loaded playlist, which is then not stored and CANCELLED_LOADING is broadcast.
            if (this.cancelled ||
                    ((this.loadingTask != null &&
                            this.loadingTask.isCancelled()) ||
                            (this.expandingTask != null &&
                                    this.expandingTask.isCancelled()))) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }// if
            if (playlist != null) {
                // Playlist loaded
                final Intent result = new Intent();
                result.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on a successful, uncancelled load.
                currentPlaylist = playlist;
                result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                result.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(result);
            } else {
                // Playlist not loaded
                final Intent result = new Intent();
                result.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING,
                // or LOADING after a cancelled or failed task.
                result.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
                result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                this.broadcaster.sendBroadcast(result);
            }// if
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion always works on the static currentPlaylist; when it is null the request
            // ends in ERROR_EXPANDING with neither filename nor id.
            Playlist
                    playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                int
                        filesResourceId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0),
                        titlesResourceId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0),
                        descriptionsResourceId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0),
                        trackTypesResourceId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                String
                        filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Only an empty filename turns the save off; a null filename leaves it on and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                // A CANCEL seen before expansion stops it without building anything.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expandingTask = new Playlist.Expander(playlist.id, playlist.title);
                        if (this.expandingTask != null) {
                            String[]
                                    aFiles = resources.getStringArray(filesResourceId),
                                    aTitles = resources.getStringArray(titlesResourceId),
                                    aDescriptions = resources.getStringArray(descriptionsResourceId),
                                    aTrackTypes = resources.getStringArray(trackTypesResourceId);
                            // Copies the remaining metadata so the expanded playlist keeps the
                            // description, version, author and category of the source.
                            this.expandingTask.description = playlist.description;
                            this.expandingTask.version = playlist.version;
                            this.expandingTask.author = playlist.author;
                            this.expandingTask.category = playlist.category;
                            // The four string arrays read from the resource ids in the intent are
                            // passed together to addTracks, and build produces the new playlist.
                            expandedPlaylist = this.expandingTask
                                    .addTracks(aFiles, aTitles, aDescriptions, aTrackTypes)
                                    .build();
                        }// if
                    }//if
                }// if
                // A cancel during expansion takes precedence even if build produced a playlist.
                if (this.expandingTask != null && this.expandingTask.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }// if
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist. currentPlaylist switches to it
                    // below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Playlist expanded
                    final Intent result = new Intent();
                    result.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    result.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcaster.sendBroadcast(result);
                    // savePlaylist sends its own PLAYLIST_SAVED or ERROR broadcast after
                    // PLAYLIST_EXPANDED, and moves the status through SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                        return;
                    }// if
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }// if
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }// if
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            String
                    filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // Saves the static currentPlaylist; when it is null savePlaylist reports ERROR_SAVING.
            this.savePlaylist(currentPlaylist, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand
        }// if
    }// onHandleIntent

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can mark
     * tasks while the worker is still handling an earlier intent; the CANCEL intent is still
     * passed to super and reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null &&
                (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loadingTask != null) {
                this.loadingTask.state = Playlist.FileTask.State.CANCELLED;
            }// if
            if (this.expandingTask != null) {
                this.expandingTask.cancel();
            }// if
            this.stopSelf();
        }// if
        return super.onStartCommand(intent, flags, startId);
    }// onStartCommand
}// Audio459875_PlaylistManager class
