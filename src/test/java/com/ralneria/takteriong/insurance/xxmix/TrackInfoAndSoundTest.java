/*
 * Tests the background tasks that read track information and the service that installs a track as
 * a system sound. A local HttpServer on a free port serves the bodies in pages and answers 404 for
 * other paths, acting as both streaming server and remote file host. HtmlLoadTask,
 * MetadataLoadTask and AssetFileLoadTask report into got, which the tests wait on with
 * system.runUntil; file metadata comes from entries registered on ShadowMediaMetadataRetriever.
 * SetRingtoneService results are read from its local broadcasts, the files in public folders, the
 * resolver's recorded inserts and RingtoneManager defaults.
 */
package com.ralneria.takteriong.insurance.xxmix;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndSoundTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidSystem system = new AndroidSystem();
    /**
     * Response bodies keyed by request path.
     */
    private final Map<String, String> pages = new HashMap<>();
    /**
     * Callback results in arrival order: MetadataInfo objects, or "url status" strings from
     * onError.
     */
    private final List<Object> got = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, as in the 404 case; a 200 sends
            // the exact byte count.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Robolectric's MediaStore provider needs native SQLite (none on Arm): record inserts instead.
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void loadStatus(String streamUrl) {
        // The wait ends only when a MetadataInfo arrives after this call, so an onError string
        // alone does not end it.
        int before = got.size();
        new HtmlLoadTask(new HtmlLoadTask.Callback() {
            public void onPrepared(MetadataInfo info) {
                got.add(info);
            }

            public void onError(String html, int status) {
                got.add(html + " " + status);
            }
        }).execute(streamUrl);
        system.runUntil(() -> got.size() > before && got.get(got.size() - 1) instanceof MetadataInfo);
    }

    @Test
    public void streamInfoComesFromTheServersStatusPage() {
        // The page is fetched at /7.html, whatever the stream path. Its comma fields map in order
        // to current listeners, status, peak, max, unique listeners and bitrate, and the rest,
        // commas included, is the title.
        pages.put("/7.html", "<html><body>5,1,20,100,7,128,Band - Song, live</body></html>");
        loadStatus(base + "/stream");
        MetadataInfo info = (MetadataInfo) got.get(0);
        assertEquals("Band - Song, live", info.getStreamTitle());
        assertArrayEquals(new int[] {5, 1, 20, 100, 7, 128}, new int[] {info.currentListeners,
                info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
    }

    @Test
    public void badStatusPageOrDeadServerReportsTheUrlThenDeliversEmpty() {
        // A page without the comma data is reported as -3 and a stopped server as -1, and each
        // report is followed by MetadataInfo.empty().
        pages.put("/7.html", "<html>Not found</html>");
        loadStatus(base + "/a");
        server.stop(0);
        loadStatus(base + "/b");
        assertEquals(List.of(base + "/a -3", MetadataInfo.empty(), base + "/b -1", MetadataInfo.empty()), got);
    }

    private MetadataInfo fileInfo(Object source) {
        // The listener adds whatever it gets to got. The wait ends on the first result, which is
        // removed so the next call starts empty.
        TrackInfoListener listener = got::add;
        if (source instanceof String) {
            new MetadataLoadTask(listener).execute((String) source);
        } else {
            new AssetFileLoadTask(listener).execute((AssetFileDescriptor) source);
        }
        system.runUntil(() -> got.size() > 0);
        return (MetadataInfo) got.remove(0);
    }

    private AssetFileDescriptor asset() throws Exception {
        return app.getAssets().openFd("audio/track_1.wav");
    }

    @Test
    public void fileInfoReadsTitleAndBitrateOfAUrlOrAsset() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(base + "/a.mp3", METADATA_KEY_TITLE, "Song");
        // Registered before the task runs: 128000 comes back as bitrate 128, so bitrate is in
        // thousands.
        ShadowMediaMetadataRetriever.addMetadata(base + "/a.mp3", METADATA_KEY_BITRATE, "128000");
        MetadataInfo info = fileInfo(base + "/a.mp3");
        assertEquals("Song", info.getStreamTitle());
        assertEquals(128, info.bitrate);

        AssetFileDescriptor asset = asset();
        // The asset's metadata is keyed by its descriptor, offset and length. With no title
        // registered, the title reads as the empty string.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), METADATA_KEY_BITRATE, "64000");
        info = fileInfo(asset);
        assertEquals("", info.getStreamTitle());
        assertEquals(64, info.bitrate);
    }

    @Test
    public void fileWithoutMetadataOrUnreadableGivesEmpty() throws Exception {
        // With assertSame, a source with no registered metadata, or one whose retriever throws,
        // must yield the shared MetadataInfo.empty() instance.
        assertSame(MetadataInfo.empty(), fileInfo(base + "/none.mp3"));
        assertSame(MetadataInfo.empty(), fileInfo(asset()));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/bad.mp3"),
                new IllegalArgumentException());
        assertSame(MetadataInfo.empty(), fileInfo(base + "/bad.mp3"));
    }

    private List<String> setSound(AudioItem item, String folder, int type) {
        List<String> actions = new ArrayList<>();
        // Listens for both outcomes, and the wait ends at the first one.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        // AUDIO_FOLDER names the asset folder for ASSET items; the URL tests pass null or an empty
        // string.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type));
        system.runUntil(() -> !actions.isEmpty());
        return actions;
    }

    private List<InsertStatement> inserts() {
        return shadowOf(app.getContentResolver()).getInsertStatements();
    }

    @Test
    public void setAsSoundCopiesTheTrackAddsItToMediaStoreAndMakesItDefault() throws Exception {
        AudioItem item = new AudioItem("track_1.wav", "Tone", null, null, null, null,
                AudioItem.AudioItemType.ASSET);
        // The asset is copied under its own file name into the public Ringtones folder, with the
        // same length as the asset.
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET),
                setSound(item, "audio", RingtoneManager.TYPE_RINGTONE));

        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES), "track_1.wav");
        assertEquals(asset().getLength(), file.length());
        ContentValues values = inserts().get(0).getContentValues();
        assertEquals(file.getAbsolutePath(), values.get(MediaStore.MediaColumns.DATA));
        assertEquals(true, values.get(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default ringtone is expected to be the insert's URI with "/1" appended.
        assertEquals(inserts().get(0).getUri() + "/1", String.valueOf(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void urlTrackIsDownloadedIntoItsTypesFolder() {
        // The served body is 9 bytes, the file length checked below; TYPE_ALARM puts it in the
        // Alarms folder and sets IS_ALARM.
        pages.put("/tone.wav", "RIFF tone");
        AudioItem item = new AudioItem(base + "/tone.wav", "Tone", null, null, null, null,
                AudioItem.AudioItemType.REMOTE_FILE);
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), setSound(item, null, RingtoneManager.TYPE_ALARM));
        assertEquals(9, new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_ALARMS), "tone.wav").length());
        assertEquals(true, inserts().get(0).getContentValues().get(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void failedCopyBroadcastsErrorAndSetsNothing() {
        AudioItem item = new AudioItem(base + "/missing.wav", "Gone", null, null, null, null,
                AudioItem.AudioItemType.REMOTE_FILE);
        // A 404 download leaves no file, no insert and no default ringtone.
        assertEquals(List.of(SetRingtoneService.ERROR), setSound(item, "", RingtoneManager.TYPE_RINGTONE));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES), "missing.wav").exists());
        assertTrue(inserts().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
