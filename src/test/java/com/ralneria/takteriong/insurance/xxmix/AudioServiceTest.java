/*
 * Drives AudioService under Robolectric the way the app does: it binds the service to get the
 * instance, sends it action intents, advances the main looper so playback progresses, and records
 * its local broadcasts as short strings to compare against expected sequences. bindAndListen gives
 * every test a bound service and a live receiver. The send, play and playToEnd helpers each end
 * with system.run(), so work from the last request has been carried out before the next assertion.
 */
package com.ralneria.takteriong.insurance.xxmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The service's action, broadcast and extra names in this test are all built by appending to
     * this prefix.
     */
    private static final String X = "com.ralneria.takteriong.insurance.xxmix.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidSystem system = new AndroidSystem(AudioService.class);
    private AudioService service;
    /** Each broadcast of the service as "ACTION value". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void bindAndListen() {
        // BIND_AUTO_CREATE creates the service. The connection callback reaches the instance
        // through ServiceBinder.serviceReference and stores it, and the tests then call it
        // directly. service stays null until the connection has been delivered.
        app.bindService(new Intent(X + "audio.action.START", null, app, AudioService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; anything else the service sends is ignored.
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(X + "broadcast." + action);
        }
        // Adding the default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The prefix is stripped, then the value of each known extra that is present is
                // appended in the listed order. A STATE_CHANGED broadcast with STATE Playing
                // becomes "STATE_CHANGED Playing", and a TRACK_CHANGED broadcast with no extras
                // stays bare.
                String event = intent.getAction().substring((X + "broadcast.").length());
                for (String extra : new String[]{"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(X + "extra." + extra)) {
                        event += " " + intent.getExtras().get(X + "extra." + extra);
                    }
                }
                events.add(event);
            }
        }, filter);
        system.run();
    }

    /** The app's bundled tracks: Tone A, Tone C sharp, Tone E. */
    private static Playlist tones(String... extraFiles) {
        // With no arguments the three bundled assets are used with their display titles. Given
        // file names, those names serve as titles and descriptions too, so the expected error and
        // now-playing texts show the file name.
        String[] files = {"track_1.wav", "track_2.wav", "track_3.wav"};
        String[] titles = {"Tone A", "Tone C sharp", "Tone E"};
        if (extraFiles.length > 0) {
            files = extraFiles;
            titles = extraFiles;
        }
        String[] types = new String[files.length];
        Arrays.fill(types, "ASSET");
        return new Playlist.Expander("tones", "Tones").addTracks(files, titles, titles, types).build();
    }

    private void send(String action, int track) {
        Intent intent = new Intent(X + "audio.action." + action, null, app, AudioService.class);
        // The index extra is attached whatever the action; callers pass 0 for PAUSE, NEXT,
        // PREVIOUS and STOP.
        intent.putExtra(X + "extra.TRACK_INDEX", track);
        app.startService(intent);
        system.run();
    }

    /** Lets the players run for ms. */
    private void play(int ms) {
        // Advances the paused main looper by ms so callbacks timed on it fire, then runs the
        // system for any work they queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        system.run();
    }

    /** Plays the current track to its end and the next one through its preparation. */
    private void playToEnd() {
        // One track length plus one preparation time, so the current track reaches its end and the
        // following one has time to prepare.
        play(AndroidSystem.TRACK_MILLIS + AndroidSystem.PREPARE_MILLIS);
    }

    @Test
    public void playsATrackOfItsPlaylist() {
        service.setPlaylist(tones());
        send("PLAY", 1);
        // Preparation plus one second, so the position reads 1000 ms.
        play(AndroidSystem.PREPARE_MILLIS + 1000);
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Tone C sharp", "TRACK_CHANGED",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(AndroidSystem.TRACK_MILLIS, service.getDuration());
        assertEquals(1000, service.getCurrentPosition());
        assertEquals("Tone C sharp", service.getCurrentItem().title);

        AudioItem.AudioItemBuilder web = new AudioItem.AudioItemBuilder();
        web.url = "http://localhost/a.mp3";
        web.type = AudioItem.AudioItemType.REMOTE_FILE;
        // getPlaylist().items is changed in place. The new item has a URL but no title, and the
        // now-playing text is expected to be the URL's last path segment, "a.mp3".
        service.getPlaylist().items.set(0, web.build());
        send("PLAY", 0);
        play(AndroidSystem.PREPARE_MILLIS);
        assertTrue(service.isStreaming());
        assertEquals("a.mp3", service.getNowPlayingText());
    }

    @Test
    public void pausesResumesSeeksSkipsAndStops() {
        service.setPlaylist(tones());
        send("PLAY", 0);
        play(AndroidSystem.PREPARE_MILLIS + 1000);
        send("PAUSE", 0);
        // The extra second of looper time while paused leaves the position at 1000.
        play(1000);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(1000, service.getCurrentPosition());
        // Cleared so the exact comparison below sees only the resume and seek broadcasts.
        events.clear();
        send("PLAY", 0);
        service.seekTo(5000);
        // seekTo is called directly rather than by intent, so the system is run by hand to deliver
        // its broadcast.
        system.run();
        assertEquals(Arrays.asList("STATE_CHANGED Playing", "POSITION_CHANGED 5000"), events);
        assertEquals(5000, service.getCurrentPosition());

        send("NEXT", 0);
        play(AndroidSystem.PREPARE_MILLIS);
        assertEquals("Tone C sharp", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // From Tone C sharp (index 1), two PREVIOUS steps reach 0 and then wrap to 2, Tone E.
        send("PREVIOUS", 0);
        send("PREVIOUS", 0);
        play(AndroidSystem.PREPARE_MILLIS);
        assertEquals("Tone E", service.getNowPlayingText());
        send("STOP", 0);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));
    }

    @Test
    public void aTrackThatEndsIsFollowedByTheRepeatModeAndShuffleOrder() {
        Playlist playlist = tones();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The fixed order 2,1,0 makes shuffle predictable: from track 1 the next is 0 (Tone A),
        // then ALL_TRACKS wraps to 2 (Tone E).
        playlist.shuffleOrder = Arrays.asList(2, 1, 0);
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 1);
        play(AndroidSystem.PREPARE_MILLIS);
        playToEnd();
        assertEquals("Tone A", service.getNowPlayingText());
        playToEnd();
        assertEquals("Tone E", service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToEnd();
        assertEquals("Tone E", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // Track 0 is last in the 2,1,0 order, so with repeat off its end leaves nowhere to go and
        // the service stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 0);
        playToEnd();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void skipsTracksThatCannotBePlayedAndStopsWhenAllFail() {
        service.setPlaylist(tones("missing.wav", "track_2.wav"));
        send("PLAY", 0);
        // Checked right after PLAY: one unplayable track has been skipped. The count is back to 0
        // once track_2 plays.
        assertEquals(1, service.skipCount);
        play(AndroidSystem.PREPARE_MILLIS);
        assertTrue(events.contains("ERROR Unable to play missing.wav"));
        assertEquals("track_2.wav", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        assertEquals(0, service.skipCount);

        Playlist broken = tones("missing.wav", "gone.wav");
        // ALL_TRACKS lets the playlist wrap, so this checks that the service stops after both
        // tracks fail rather than cycling through them.
        broken.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(broken);
        events.clear();
        send("PLAY", 0);
        assertTrue(events.containsAll(Arrays.asList("ERROR Unable to play missing.wav",
                "ERROR Unable to play gone.wav")));
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));
        assertEquals(2, service.skipCount);
    }

    @Test
    public void playsATrackOfAnotherPlaylistOnceTheManagerHasLoadedIt() {
        // Expands and saves a playlist with id "saved" to PlaylistManagerTest.FILE. The service is
        // then given another playlist, so the PLAY below names one it does not hold.
        PlaylistManagerTest.expand(system, "saved", true);
        service.setPlaylist(tones());
        Intent intent = new Intent(X + "audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(X + "extra.TRACK_INDEX", 2);
        intent.putExtra(X + "extra.PLAYLIST_ID", "saved");
        intent.putExtra(X + "extra.TITLE", "Tone E");
        // The manager's load intent goes in as an immutable PendingIntent. The playlist that ends
        // up playing is expected to have id "saved" and index 2.
        intent.putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio459875_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.FILE),
                PendingIntent.FLAG_IMMUTABLE));
        app.startService(intent);
        system.run();
        play(AndroidSystem.PREPARE_MILLIS);
        assertEquals("saved", service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getCurrentItem().title);
    }

    @Test
    public void playsATrackOfAPlaylistOnceTheManagerHasExpandedIt() {
        Intent intent = new Intent(X + "audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(X + "extra.TRACK_INDEX", 1);
        intent.putExtra(X + "extra.PLAYLIST_ID", "expanded");
        // The PLAY arrives before any playlist with id "expanded" exists, and expanding afterwards
        // must still end with track 1 playing.
        app.startService(intent);
        PlaylistManagerTest.expand(system, "expanded", false);
        play(AndroidSystem.PREPARE_MILLIS);
        assertEquals(3, service.getPlaylist().size());
        assertTrue(service.isPlaying());
        assertEquals("Tone C sharp", service.getCurrentItem().title);
    }
}
