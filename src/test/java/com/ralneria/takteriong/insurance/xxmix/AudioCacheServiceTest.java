/*
 * Exercises the audio cache service against a local HTTP server on a free loopback port. Its paths
 * serve a whole track, a non-audio page, a 404, and a slow stream that only finishes once a latch
 * is released. Tests start the service with intents and drive its work with AndroidSystem's run
 * and runUntil. They then check item states, cache files on disk and the broadcast names collected
 * by a local receiver. Cache-map files are selected, saved, loaded, merged and deleted by name,
 * and registerMap is called with null for each name before every test and again before a file is
 * to be read back.
 */
package com.ralneria.takteriong.insurance.xxmix;

import static com.ralneria.takteriong.insurance.xxmix.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by every action, broadcast and extra name below. The receiver strips it
     * together with AudioCache.broadcast., so sent holds short names such as DOWNLOADED.
     */
    static final String P = "com.ralneria.takteriong.insurance.xxmix.";
    /**
     * The two cache-map file names the tests move entries between; OLD is the one merged into CUR
     * and then deleted.
     */
    static final String CUR = "audio_cache.dat", OLD = "Audio459875_cache.dat";
    /**
     * 20 000 zero bytes served by /a.mp3; comparing the cached file against it shows the whole
     * body was written.
     */
    static final byte[] TRACK = new byte[20_000];

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast names in arrival order; download() clears it first, so assertions see only that
     * request's broadcasts.
     */
    final List<String> sent = new ArrayList<>();
    /**
     * Counting this down lets the slow handler end its body early; tearDown counts it too, so no
     * handler thread is still writing when the server stops.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent.getAction().replace(P + "AudioCache.broadcast.", ""));
        }
    };
    HttpServer server;
    /**
     * Both are written on server executor threads and read on the test thread. requests counts
     * only replies made through respond, so the slow path is never counted.
     */
    volatile String accept;
    volatile int requests;
    AndroidSystem system;
    AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> respond(ex, 200, "audio/mpeg", TRACK));
        server.createContext("/page.mp3", ex -> respond(ex, 200, "text/html", new byte[100]));
        server.createContext("/gone.mp3", ex -> respond(ex, 404, "text/plain", new byte[1]));
        server.createContext("/slow.mp3", ex -> { // sends 1000 bytes every 20 ms until released
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 makes the response chunked with no declared size; if never released,
            // the loop stops after 500 chunks, 500 000 bytes over about 10 s.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                // await serves as both the 20 ms pause and the stop check: it returns true as soon
                // as release is counted down, which ends the body.
                for (int i = 0; i < 500 && !release.await(20, TimeUnit.MILLISECONDS); i++) {
                    out.write(new byte[1000]);
                    out.flush();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // With the default executor, every request would run on the single dispatcher thread, and
        // the slow handler would hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // gone.dat is included because two tests load it without ever having written it.
        for (String name : new String[] {CUR, OLD, "gone.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
        system = new AndroidSystem();
        service = system.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Only these eight broadcast names can reach sent.
        for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED CANCELLED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The latch is released first so the slow handler returns; the service is stopped and run
        // so its shutdown work completes; only then is the server stopped with no delay.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        system.service(AudioCacheService.class).stopSelf();
        system.run();
        server.stop(0);
    }

    /**
     * The exact body length is sent, so the reply is not chunked; the Accept header is recorded
     * for the test that checks it.
     */
    void respond(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        requests++;
        accept = ex.getRequestHeaders().getFirst("Accept");
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The action name is appended to the AudioCache.action. prefix, and the URL is passed in the
     * FROM_URI extra.
     */
    void start(String action, String fromUri) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", fromUri));
    }

    /**
     * Waits for the state this request should end in: DOWNLOADED for a new fetch, READY when the
     * file is already cached, ERROR for a refused reply.
     */
    void download(String url, CacheItem.CacheState end) {
        sent.clear();
        start("DOWNLOAD", url);
        system.runUntil(() -> service.getItem(url).state == end);
    }

    /**
     * Loading goes to AudioCacheLoader rather than to the service, with the merge-and-delete
     * choice passed as an extra.
     */
    void load(String fileName, boolean mergeAndDelete) {
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", fileName)
                .putExtra(P + "extra.MERGE_AND_DELETE", mergeAndDelete));
    }

    @Test
    public void downloadFetchesTrackIntoCache() throws IOException {
        String url = url("/a.mp3");
        download(url, DOWNLOADED);
        assertTrue(service.isCached(url));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
        assertEquals("audio/*", accept);
        assertTrue(sent.contains("DOWNLOADED"));
        // The service has left the foreground once the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void sameUrlIsReadyUnlessFileWasRemoved() {
        String url = url("/a.mp3");
        download(url, DOWNLOADED);
        // A second request for a cached URL goes back to READY and sends only ALREADY_IN_CACHE;
        // requests stays at 1, so nothing was fetched.
        download(url, READY);
        assertEquals(List.of("ALREADY_IN_CACHE"), sent);
        assertEquals(1, requests);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once the file is removed, the same URL is fetched again, which brings requests to 2.
        new File(service.getCachePath(url)).delete();
        download(url, DOWNLOADED);
        assertEquals(2, requests);
        assertTrue(new File(service.getCachePath(url)).exists());
    }

    @Test
    public void refusedTypeOrHttpErrorEndsInError() {
        // A text/html content type and an HTTP 404 must both end in ERROR, with no file and no
        // cached flag left behind.
        for (String url : new String[] {url("/page.mp3"), url("/gone.mp3")}) {
            download(url, ERROR);
            // Runs any work still pending after the state turns ERROR, before the broadcast and
            // file checks.
            system.run();
            assertTrue(sent.contains("ERROR"));
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getCachePath(url)).exists());
        }
    }

    @Test
    public void cancelStopsRunningDownload() {
        String url = url("/slow.mp3");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        start("DOWNLOAD", url);
        // Waits until the download notification shows progress above zero, so the cancel below
        // reaches a download that is already receiving data.
        system.runUntil(() -> {
            Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(DOWNLOADING, service.getItem(url).state);
        // The cancel goes to FileDownloader with its own action; the item then ends CANCELLED with
        // no partial file left.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url));
        system.runUntil(() -> service.getItem(url).state == CANCELLED);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getCachePath(url)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() {
        String url = url("/a.mp3");
        download(url, DOWNLOADED);
        String path = service.getCachePath(url);
        start("DELETE", url);
        system.runUntil(() -> sent.contains("DELETED"));
        assertFalse(new File(path).exists());
        // Deleting sets the item back to READY instead of removing it.
        assertEquals(READY, service.getItem(url).state);
        assertFalse(service.isCached(url));
    }

    @Test
    public void cacheMapIsSavedAndLoadedBack() {
        // Nothing has been saved yet, so selecting CUR finds no file and sends only ERROR.
        service.selectFile(CUR, false);
        system.run();
        assertEquals("a missing file is an error", List.of("ERROR"), sent);
        String url = url("/a.mp3");
        download(url, DOWNLOADED);
        sent.clear();
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        system.runUntil(() -> sent.contains("SAVED"));
        String path = service.getCachePath(url);
        // Stops the service and runs its shutdown, so the next system.service call returns a new
        // instance, as assertNotSame checks.
        service.stopSelf();
        system.run();
        // Passed null again before the new instance selects CUR; the LOADED broadcast and the
        // restored state, cached flag and path then show the map came back from the saved file.
        AudioCacheService.registerMap(CUR, null);
        AudioCacheService restarted = system.service(AudioCacheService.class);
        assertNotSame(service, restarted);
        restarted.selectFile(CUR, false);
        system.runUntil(() -> sent.contains("LOADED"));
        assertEquals(DOWNLOADED, restarted.getItem(url).state);
        assertTrue(restarted.isCached(url));
        assertEquals(path, restarted.getCachePath(url));
    }

    /** Writes the old cache file with one entry, u1, downloaded. */
    void saveOldWithU1Downloaded() {
        // OLD is selected first, so u1's status lands in OLD's map and saveFile writes it to that
        // file.
        service.selectFile(OLD, false);
        service.setStatus("u1", DOWNLOADED);
        service.saveFile(OLD);
        system.runUntil(() -> sent.contains("SAVED"));
    }

    @Test
    public void oldCacheFileIsMergedAndDeleted() {
        saveOldWithU1Downloaded();
        // With CUR current and holding only u2, a merging load of OLD adds u1. It keeps u2,
        // deletes OLD's file, marks it not found and leaves CUR current.
        AudioCacheService.registerMap(OLD, null);
        service.selectFile(CUR, false);
        service.setStatus("u2", READY);
        system.run();
        load(OLD, true);
        system.runUntil(() -> !app.getFileStreamPath(OLD).exists());
        assertEquals(DOWNLOADED, service.getItem("u1").state);
        assertEquals(READY, service.getItem("u2").state);
        assertTrue(AudioCacheService.isNotFound(app, OLD));
        assertEquals(CUR, service.currentFile);
        // gone.dat never existed; a merging load of it still ends with the name marked not found.
        load("gone.dat", true);
        system.run();
        assertTrue(AudioCacheService.isNotFound(app, "gone.dat"));
    }

    @Test
    public void aLoadOfAnotherFileLetsItBeLoadedAgain() {
        saveOldWithU1Downloaded();
        service.selectFile(CUR, false);
        system.run();
        // Loads OLD through the service's LOAD_CACHE action while CUR stays selected; selecting
        // OLD later must still read u1 back as DOWNLOADED.
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", OLD));
        system.run();
        AudioCacheService.registerMap(OLD, null);
        service.selectFile(OLD, false);
        system.run();
        assertEquals(DOWNLOADED, service.getItem("u1").state);
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedInIt() {
        String url = url("/slow.mp3");
        service.selectFile(OLD, false);
        start("DOWNLOAD", url);
        system.runUntil(() -> service.getItem(url).state == DOWNLOADING);
        // The download started while OLD was current; OLD is saved and CUR selected before the
        // slow body is released.
        service.saveFile(OLD);
        service.selectFile(CUR, false);
        sent.clear();
        release.countDown();
        system.runUntil(() -> sent.contains("DOWNLOADED"));
        // The finished download is not put in the now-current CUR map. Reloading OLD shows it
        // recorded there as DOWNLOADED, with the file present.
        assertFalse(service.hasItem(url));
        AudioCacheService.registerMap(OLD, null);
        load(OLD, false);
        system.run();
        AudioCacheMap saved = AudioCacheService.getCacheMap(OLD);
        assertEquals(DOWNLOADED, saved.getState(url));
        assertTrue(saved.isCached(url));
        assertTrue(new File(saved.getCachePath(url)).exists());
    }

    @Test
    public void updaterLeavesMergedAwayFileDeleted() {
        load("gone.dat", true);
        system.run();
        // SET_DOWNLOADED for a file already merged away must not write that file back.
        app.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "gone.dat").putExtra(P + "extra.KEY", "u")
                .putExtra(P + "extra.PATH", "/x/u.mp3"));
        system.run();
        assertFalse(app.getFileStreamPath("gone.dat").exists());
    }

    @Test
    public void cachePathOfUriAndOfBareFileName() {
        AudioCacheMap map = new AudioCacheMap(null);
        String url = "http://h/x/b.mp3?t=1";
        map.setPath(url, map.createPath(url));
        String path = map.getCachePath(url);
        assertEquals(new File(map.getDirectory(), "b.mp3").getPath(), path);
        assertEquals("b.mp3", map.getItem(url).localFilename);
        assertEquals(path, map.getCachePath("b.mp3"));
    }

    @Test
    public void mergeKeepsCurrentEntriesOverLoadedOnes() {
        AudioCacheMap loaded = new AudioCacheMap(null), current = new AudioCacheMap(null);
        loaded.setStatus("u", QUEUED);
        loaded.setStatus("v", QUEUED);
        current.setStatus("u", DOWNLOADED);
        // Entries from the map passed in win: u becomes DOWNLOADED, while v, found only in the
        // receiving map, stays QUEUED.
        loaded.mergeFrom(current);
        assertEquals(DOWNLOADED, loaded.getState("u"));
        assertEquals(QUEUED, loaded.getState("v"));
    }
}
