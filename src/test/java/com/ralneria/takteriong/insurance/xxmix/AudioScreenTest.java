/*
 * Drives the audio screen opened from the package's launch intent, with AudioService and
 * AudioCacheService run by AndroidSystem between UI steps. Helpers lay out the RecyclerView at a
 * fixed 480 by 800 so its rows exist. They search the decor view for the Toolbar to reach the
 * options menu, pick context-menu entries by title from the latest dialog, and read texts from the
 * screen and dialogs. The tests cover playback controls and the times shown, shuffle and repeat
 * settings kept across a relaunch, and the options and context menus, including permission prompts
 * and a live stream's status page served locally. They also cover dialogs kept over rotation and
 * restore, a reloaded playlist, and cache entries reset when their files are absent.
 */
package com.ralneria.takteriong.insurance.xxmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;

/** The audio screen launched as the app, its services run by {@link AndroidSystem}. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidSystem system;
    /**
     * Replaced by every launch and by the rotation and restore tests; close() tears down whichever
     * controller is current.
     */
    private ActivityController<Audio459875> controller;
    private Audio459875 activity;

    @Before
    public void open() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only these two services are run by the system; the tests reach them through
        // system.service.
        system = new AndroidSystem(AudioService.class, AudioCacheService.class);
        // The playlist built on first launch holds three tracks.
        launch(3);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Launches the screen and waits for its playlist of that many tracks. */
    private void launch(int tracks) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio459875.class, launcher).setup();
        activity = controller.get();
        // The playlist reaches the screen through the services, so launching keeps running them
        // until the adapter exists and reports the expected count.
        system.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == tracks);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Pending updates are flushed first; the exact 480 by 800 measure and layout make the
        // layout manager create row views, since findViewByPosition returns null for a row that
        // has not been laid out.
        idle(0);
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /**
     * Runs the services, moves the main looper's clock by millis, then runs the services again to
     * handle anything the looper's callbacks sent them. For example, idle(2600) after a tap moves
     * the clock 2.6 s, and the current time then reads 0:02.
     */
    private void idle(long millis) {
        system.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        system.run();
    }

    private AudioService player() {
        return system.service(AudioService.class);
    }

    private Menu menu() {
        return toolbar(activity.getWindow().getDecorView()).getMenu();
    }

    /**
     * Depth-first search that returns the first Toolbar found, or null if the tree has none.
     */
    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void menuItem(int id) {
        // Calls the activity's handler directly with the toolbar's menu item instead of clicking
        // the item.
        activity.onOptionsItemSelected(menu().findItem(id));
        idle(0);
    }

    /** Long-presses the row and picks the context-menu entry with that title. */
    private void contextItem(int position, int title) {
        // The long press opens an AlertDialog; its list entries are compared as strings with the
        // wanted title, and a missing title fails the test with its text.
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(activity.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                idle(0);
                return;
            }
        }
        throw new AssertionError("no item " + activity.getString(title));
    }

    private String sharedText() {
        // Takes the next started activity, which must be a send intent, so each call consumes one
        // share.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheTrackListThenLoadsTheSavedFile() {
        // Before anything plays, the title shows the no_track text, both times read 0:00, and only
        // play is visible.
        assertEquals("Tone C sharp", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertNotNull(menu().findItem(R.id.refresh));
        // The first launch writes the playlist file that the relaunch below loads.
        assertTrue(activity.getFileStreamPath("Audio459875_playlist.json").exists());

        controller.pause().stop().destroy();
        final boolean[] loaded = {false};
        // Registered after the first screen is destroyed, so loaded can only be set by the second
        // launch.
        IntentFilter filter = new IntentFilter(Audio459875_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded[0] = true;
            }
        }, filter);
        launch(3);
        assertTrue(loaded[0]);
    }

    @Test
    public void tapPlaysTheTrack() {
        row(1).performClick();
        idle(2600);
        assertTrue(player().isPlaying());
        assertEquals("Tone C sharp", player().getCurrentItem().title);
        assertEquals(player().getNowPlayingText(), text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Only the playing row shows the marker; the others keep it INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
    }

    @Test
    public void controlsDriveTheService() {
        row(0).performClick();
        idle(1100);
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500 ms.
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        idle(100);
        assertTrue(player().isPlaying());
        assertTrue(shown(R.id.time_current));
        // From Tone A, next moves to Tone C sharp and prev returns to Tone A.
        click(R.id.next);
        idle(100);
        assertEquals("Tone C sharp", player().getCurrentItem().title);
        click(R.id.prev);
        idle(100);
        assertEquals("Tone A", player().getCurrentItem().title);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The seek is reported as from the user; 7000 ms must leave the player within 100 ms of it
        // and the time reading 0:07.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        idle(0);
        assertEquals(7000, player().getCurrentPosition(), 100);
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatToggleAndAreKept() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

        // Each press moves repeat one step, ONE_TRACK, ALL_TRACKS, OFF, with its own toast; OFF
        // and ALL_TRACKS use the same icon.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player().getRepeatMode());
            android.widget.ImageView indicator = activity.findViewById(R.id.indicator_repeat);
            assertEquals(icons[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
        }

        // After these menu choices and a relaunch, onPrepareOptionsMenu must check the matching
        // items, and the player keeps ALL_TRACKS.
        menuItem(R.id.repeat_mode_all);
        menuItem(R.id.shuffle_mode_off);
        controller.pause().stop().destroy();
        launch(3);
        Menu menu = menu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void optionsMenuSharesRefreshesAndStops() {
        menuItem(R.id.share);
        // With nothing playing, the share text uses only the app name; after a track starts, it
        // uses the player's now-playing text.
        assertEquals("Listening to xxmix", sharedText());
        row(2).performClick();
        idle(200);
        menuItem(R.id.share);
        assertEquals("Listening to " + player().getNowPlayingText(), sharedText());

        // The saved playlist is deleted before refreshing. The refresh item's action view stays
        // expanded until the services have run, after which the three tracks are back and the file
        // is written again.
        activity.getFileStreamPath("Audio459875_playlist.json").delete();
        activity.onOptionsItemSelected(menu().findItem(R.id.refresh));
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        idle(0);
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(3, list().getAdapter().getItemCount());
        assertTrue(activity.getFileStreamPath("Audio459875_playlist.json").exists());

        // After the refresh, going to the current track reports that there is none.
        menuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menuItem(R.id.stop);
        assertTrue(player().isStopped());
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void contextMenuShowsInfoSharesAndSetsSounds() throws Exception {
        // The device's media store: Robolectric's needs native SQLite, so inserts are only recorded.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Not allowed to change settings, then no storage permission: both are asked for.
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Choosing the alarm sound without write-settings access shows a dialog whose positive
        // button starts the manage-write-settings screen for a result.
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is allowed before that result comes back; the screen then asks for storage
        // permission with request code 3. Once granted, the default alarm ringtone gets set.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        system.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone C sharp", sharedText());

        // A live stream: its info shows its status page; it cannot become a sound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Only /7.html is served. The dialog reads this page and shows 5 listeners, 1 as
            // online, peak 9, max 100, 4 unique, 128 kbps and the song Live Song, as the
            // assertions below trace.
            byte[] body = "<html><body>5,1,9,100,4,128,Live Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            AudioListAdapter adapter = (AudioListAdapter) list().getAdapter();
            // The live stream is added straight into the adapter's playlist, making it row 3.
            adapter.playlist.items.add(new AudioItem(url, "Radio", "Live radio", null, null, null,
                    AudioItem.AudioItemType.LIVE_STREAM));
            adapter.notifyDataSetChanged();
            contextItem(3, R.string.audio_context_menu_track_info);
            // A ProgressDialog is shown while the status page is fetched.
            assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
            system.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        } finally {
            server.stop(0);
        }
        // The title joins the item title and the stream's song with a blank line.
        assertEquals("Radio\n\nLive Song", dialogText(R.id.title_text));
        assertEquals("Live radio", dialogText(R.id.description_text));
        assertEquals("Status: online\nListeners: 5 (4 unique)\nPeak listeners: 9\n"
                + "Max listeners: 100\nBitrate: 128 kbps", dialogText(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        contextItem(3, R.string.audio_context_menu_notification_sound);
        // A live stream is refused as the notification sound with a toast.
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheInfoDialogAndStatus() {
        row(1).performClick();
        idle(200);
        // Kept to show the rotated screen restores the same now-playing text.
        String status = text(R.id.track_title);
        contextItem(1, R.string.audio_context_menu_track_info);
        system.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Tone C sharp", dialogText(R.id.title_text));

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity, so the new instance is read from the
        // controller.
        controller.configurationChange(landscape);
        activity = controller.get();
        idle(0);
        // Android shows the saved managed dialog again; Robolectric's activity shadow does not.
        activity.showDialog(2);
        // The dialog shown again belongs to the new activity and still holds the track's title and
        // description.
        assertEquals(activity, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Tone C sharp", dialogText(R.id.title_text));
        assertEquals("A half-second tone at 554 Hz.", dialogText(R.id.description_text));
        assertEquals(status, text(R.id.track_title));
    }

    @Test
    public void trackInfoOfAnAssetIsFetchedAgainBeforeThePlaylistIsBack() {
        Bundle state = new Bundle();
        // Restores a fresh activity from a bundle whose GettingTrackInfo entry holds track 1, as
        // if its info was being fetched when the screen went away.
        state.putParcelable("GettingTrackInfo", ((AudioListAdapter) list().getAdapter()).playlist.getItem(1));
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio459875.class, activity.getIntent()).setup(state);
        activity = controller.get();
        // Android shows the saved progress dialog again while the playlist is still being loaded.
        activity.showDialog(3);
        system.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Tone C sharp", dialogText(R.id.title_text));
    }

    @Test
    public void aReloadedPlaylistKeepsThePlayingTrackCurrent() {
        row(1).performClick();
        idle(200);
        controller.pause().stop().destroy();
        system.run();
        Playlist.PlaylistBuilder reloaded = new Playlist.PlaylistBuilder(app);
        // The reloaded playlist keeps the current playlist's id and adds a new item in front, so
        // the track that was playing moves from row 1 to row 2.
        reloaded.id = Audio459875_PlaylistManager.getCurrentPlaylist().id;
        reloaded.items = new ArrayList<>(Audio459875_PlaylistManager.getCurrentPlaylist().items);
        reloaded.items.add(0, new AudioItem("new.wav", "New", "", null, null, null, AudioItem.AudioItemType.ASSET));
        Audio459875_PlaylistManager.setCurrentPlaylist(reloaded.build());
        // Saved under the file name the screen loads on launch, so the relaunch finds four tracks.
        app.startService(PlaylistManagerTest.intent(app, "SAVE")
                .putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "Audio459875_playlist.json"));
        system.run();
        launch(4);
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_playing).getVisibility());
    }

    @Test
    public void cacheSyncClearsEntriesWhoseFilesAreGone() {
        AudioCacheService cache = system.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", cache.currentFile);
        String url = "track_2.wav";
        // track_2.wav is marked cached and DOWNLOADED in the current map; the restart below runs
        // the screen's cache sync.
        cache.setCached(url, true);
        cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        controller.pause().stop();
        controller.restart().start().resume();
        // The entry's file is not in the cache directory: the task sets it back to NONE.
        system.runUntil(() -> cache.getItem(url).state == CacheItem.CacheState.NONE);
    }
}
