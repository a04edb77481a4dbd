/*
 * Exercises Audio459875_PlaylistManager as a service that expands resource track arrays into a
 * playlist, saves it to a file, loads it back and honours a cancel. Requests are intents built by
 * intent() and processed by system.run(). Results are read from the manager's static current
 * playlist, from readStatus, and from its local broadcasts, which are recorded as "ACTION STATUS"
 * strings. listen() clears the static current playlist so no test starts with one. expand and FILE
 * are package-visible so AudioServiceTest can reuse them.
 */
package com.ralneria.takteriong.insurance.xxmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names use PREFIX, while extra keys use EXTRA, which lacks the
     * Audio459875 part. FILE is the save file both test classes share.
     */
    static final String PREFIX = "com.ralneria.takteriong.insurance.xxmix.Audio459875.PlaylistManager.",
            EXTRA = "com.ralneria.takteriong.insurance.xxmix.PlaylistManager.extra.",
            FILE = "playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidSystem system = new AndroidSystem();
    /** Each broadcast of the manager as "ACTION STATUS". */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring((PREFIX + "broadcast.").length());
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Broadcasts without a status extra are recorded by action name alone.
                broadcasts.add(status == null ? action : action + " " + status);
            }
        }, filter);
        Audio459875_PlaylistManager.setCurrentPlaylist(null);
    }

    static Intent intent(Context context, String action) {
        return new Intent(PREFIX + "action." + action, null, context, Audio459875_PlaylistManager.class);
    }

    /** The screen's EXPAND request: the app's track arrays under the header of playlist id. */
    static void expand(AndroidSystem system, String id, boolean save) {
        Context context = RuntimeEnvironment.getApplication();
        // The EXPAND intent carries only resource ids, a filename and a flag, so the playlist id
        // comes from this header, which is set as the current playlist first.
        Playlist.PlaylistBuilder header = new Playlist.PlaylistBuilder(context);
        header.id = id;
        Audio459875_PlaylistManager.setCurrentPlaylist(header.build());
        Intent intent = intent(context, "EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio459875_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio459875_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio459875_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio459875_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With save true the manager also writes FILE and broadcasts PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        context.startService(intent);
        system.run();
    }

    private void load(String filename, long maxAge) {
        Intent intent = intent(app, "LOAD");
        intent.putExtra(EXTRA + "FILENAME", filename);
        // Callers pass 0 where the load should succeed. A limit of 3600_000 against a file
        // back-dated two hours gives STALE.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        app.startService(intent);
        system.run();
    }

    private PlaylistStatus status() {
        return Audio459875_PlaylistManager.readStatus(app);
    }

    @Test
    public void expandBuildsThePlaylistFromTheTrackArraysAndSavesIt() {
        expand(system, "list", false);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), broadcasts);
        assertEquals(PlaylistStatus.EXPANDED, status());
        Playlist expanded = Audio459875_PlaylistManager.getCurrentPlaylist();
        assertEquals("list", expanded.id);
        assertEquals(3, expanded.size());
        assertEquals("Tone C sharp", expanded.getItem(1).title);
        assertEquals("track_2.wav", expanded.getItem(1).url);
        assertEquals(AudioItem.AudioItemType.ASSET, expanded.getItem(1).type);

        broadcasts.clear();
        expand(system, "list", true);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, status());
        // The file is looked up under the app's private files directory, where the save wrote it.
        assertTrue(app.getFileStreamPath(FILE).length() > 0);
    }

    @Test
    public void loadReadsTheSavedPlaylistWhileFreshEnough() throws IOException {
        expand(system, "list", true);
        Playlist saved = Audio459875_PlaylistManager.getCurrentPlaylist();
        // These changes are made to the live current playlist and then written by a separate SAVE,
        // so the load below must bring back these modes and the order 2,0,1.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.shuffleOrder = Arrays.asList(2, 0, 1);
        Intent save = intent(app, "SAVE");
        save.putExtra(EXTRA + "FILENAME", FILE);
        app.startService(save);
        system.run();
        broadcasts.clear();

        load(FILE, 0);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio459875_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        // The fields are compared as one list so that a failure shows them all together; folder is
        // expected to be Playlist.ASSET_FOLDER.
        assertEquals(Arrays.asList("list", Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE,
                        Arrays.asList(2, 0, 1), saved.createdTime, Playlist.ASSET_FOLDER),
                Arrays.asList(loaded.id, loaded.repeatMode, loaded.shuffleMode, loaded.shuffleOrder,
                        loaded.createdTime, loaded.folder));

        broadcasts.clear();
        // Back-dating by two hours against a one-hour limit yields STALE.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 3600_000L);
        load(FILE, 3600_000L);
        load("missing.json", 0);
        try (FileWriter out = new FileWriter(app.getFileStreamPath("bad.json"))) {
            out.write("not a playlist");
        }
        load("bad.json", 0);
        // A stale file, a missing file and unparsable content each give PLAYLIST_NOT_LOADED with a
        // status, while an empty filename gives a general ERROR broadcast with ERROR_LOADING.
        load("", 0);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), broadcasts);
    }

    @Test
    public void aLoadOrExpandAfterCancelEndsAsCancelled() {
        expand(system, "list", true);
        broadcasts.clear();
        // A manager built directly takes commands through startCommand with increasing start ids,
        // so CANCEL is delivered before the LOAD behind it.
        ServiceController<Audio459875_PlaylistManager> manager =
                Robolectric.buildService(Audio459875_PlaylistManager.class).create();
        Intent load = intent(app, "LOAD");
        load.putExtra(EXTRA + "FILENAME", FILE);
        manager.withIntent(intent(app, "CANCEL")).startCommand(0, 1);
        manager.withIntent(load).startCommand(0, 2);
        system.run();
        // The LOAD ends with a single ERROR CANCELLED_LOADING broadcast, and readStatus reports
        // the same.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        broadcasts.clear();
        // A fresh manager for the expand case. The EXPAND carries no extras, yet the expected
        // outcome is CANCELLED_EXPANDING.
        manager = Robolectric.buildService(Audio459875_PlaylistManager.class).create();
        manager.withIntent(intent(app, "CANCEL")).startCommand(0, 3);
        manager.withIntent(intent(app, "EXPAND")).startCommand(0, 4);
        system.run();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
