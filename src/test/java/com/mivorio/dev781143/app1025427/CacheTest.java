/*
 * Tests FileDownloader, AudioCacheUpdater, AudioCacheService with AudioCacheLoader and
 * AudioCacheSaver, and AudioCacheMap. A JDK HttpServer bound to loopback serves a 5000-byte track,
 * an HTML page and a slow track that stalls until a latch opens. Local broadcasts are collected
 * into a synchronized list. actions() idles the main looper to deliver them, and await polls that
 * list for results coming from worker threads. Services are built with create only and then driven
 * by calling onStartCommand or onHandleIntent directly. Every controller is recorded so tearDown
 * destroys it.
 */
package com.mivorio.dev781143.app1025427;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.robolectric.util.ReflectionHelpers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** FileDownloader, AudioCacheUpdater, AudioCacheService with its Loader and Saver, and the map. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    static final String P = "com.mivorio.dev781143.app1025427.";
    /**
     * Shared body of every track response. setUp sets each byte to its index cast to a byte, a
     * pattern that repeats every 256 bytes, so a shifted or missing chunk fails assertArrayEquals.
     */
    static final byte[] AUDIO = new byte[5000];

    Application app;
    HttpServer server;
    String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    volatile String acceptHeader;
    /**
     * Opens once the slow handler has flushed its first 1000 bytes. This tells the test that the
     * download is under way and can now be cancelled.
     */
    final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds back the slow handler's remaining 4000 bytes until the test or tearDown counts it
     * down. The handler gives up waiting after 10 seconds.
     */
    final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Receivers add to this list while the test thread reads it. Iteration holds the list's own
     * lock, as a synchronized list requires.
     */
    final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
    final List<ServiceController<?>> services = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Activities and receivers of earlier tests stay registered with the static LocalBroadcastManager
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port. base is built from the port the server actually
        // got.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Records the request's Accept header so a test can check what the downloader sent.
        server.createContext("/track.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        // A text/html response, which downloadIntent marks as unacceptable.
        server.createContext("/login", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            byte[] page = "<html>sign in</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        // Declares the full length but sends 1000 bytes, then blocks on slowRelease before sending
        // the rest. A cancel can therefore arrive mid-transfer.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                out.flush();
                slowRequested.countDown();
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
                "AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.ERROR", "AudioCacheUpdater.broadcast.CANCELLED",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.STATUS_CHANGE"}) {
            filter.addAction(P + action);
        }
        // Without the default category in the filter, broadcasts carrying that category would not
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a still-blocked slow handler finish instead of waiting
        // out its 10-second timeout.
        slowRelease.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
    }

    /** The actions received so far, without the common prefix. */
    List<String> actions() {
        // Delivers pending local broadcasts before reading. Each action is returned without the P
        // prefix.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        synchronized (received) {
            for (Intent intent : received) {
                actions.add(intent.getAction().substring(P.length()));
            }
        }
        return actions;
    }

    /** Waits for work on other threads (IntentService workers, AsyncTasks) to broadcast action. */
    Intent await(String action) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about 10 seconds), and returns the earliest
        // matching intent. It throws AssertionError listing everything received if the action
        // never appears.
        for (int i = 0; i < 1000; i++) {
            if (actions().contains(action)) {
                synchronized (received) {
                    for (Intent intent : received) {
                        if (intent.getAction().equals(P + action)) {
                            return intent;
                        }
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " in " + actions());
    }

    <T extends android.app.Service> T service(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.add(controller);
        return controller.get();
    }

    /** The next service the code under test started, which must be of the given type. */
    Intent nextStarted(Class<?> type) {
        // Started services of other types are consumed and skipped. The test fails if none of the
        // requested type is left.
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        if (intent == null) {
            fail("no " + type.getSimpleName() + " started");
        }
        return intent;
    }

    Intent downloadIntent(String uri, File to) {
        return new Intent()
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", to.getPath())
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
    }

    @Test
    public void fileDownloaderDownloadsAndReportsProgress() throws Exception {
        File to = new File(app.getCacheDir(), "track.mp3");
        service(FileDownloader.class).onHandleIntent(downloadIntent(base + "/track.mp3", to));
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED"), actions());
        assertArrayEquals(AUDIO, Files.readAllBytes(to.toPath()));
        assertEquals("audio/*", acceptHeader);
        assertEquals(AUDIO.length, received.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(to.getPath(), received.get(2).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void fileDownloaderRefusesUnacceptableContentType() throws Exception {
        File to = new File(app.getCacheDir(), "login");
        service(FileDownloader.class).onHandleIntent(downloadIntent(base + "/login", to));
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.ERROR"), actions());
        assertTrue(received.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(to.exists());
    }

    @Test
    public void fileDownloaderCancelsTheCurrentDownload() throws Exception {
        String uri = base + "/slow.mp3";
        File to = new File(app.getCacheDir(), "slow.mp3");
        File next = new File(app.getCacheDir(), "next.mp3");
        FileDownloader downloader = service(FileDownloader.class);
        // Starts the slow download through onStartCommand and waits until its first 1000 bytes
        // have been sent.
        downloader.onStartCommand(downloadIntent(uri, to).putExtra(P + "extra.TIMESTAMP", 1000L), 0, 1);
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        // a cancel for another URI leaves the download running, and its queued request does nothing
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + "/other"), 0, 2);
        assertFalse(actions().contains("FileDownloader.broadcast.CANCELLED"));
        // a download queued behind the cancelled one still runs
        downloader.onStartCommand(downloadIntent(base + "/track.mp3", next), 0, 3);
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TIMESTAMP", 2000L), 0, 4);
        // With work still queued, the service has not stopped itself.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        // Releasing the rest of the response lets the worker notice the cancel. The slow download
        // reports CANCELLED, its partial file is gone, and the queued download then runs through
        // to DOWNLOADED.
        slowRelease.countDown();
        assertEquals(uri, await("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(next.getPath(), await("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(to.exists());
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED"), actions());
    }

    /**
     * Request that marks key as downloaded at path in the named cache file.
     */
    Intent updateIntent(String filename, String key, String path) {
        return new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED).putExtra(AudioCacheUpdater.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheUpdater.EXTRA_KEY, key).putExtra(AudioCacheUpdater.EXTRA_PATH, path);
    }

    /** An updater that is cancelled, and so destroyed, while its save writes the cache file. */
    public static class CancelledUpdater extends AudioCacheUpdater {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            onStartCommand(new Intent(ACTION_CANCEL), 0, 2);
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void updaterMarksKeyDownloadedInCacheFile() throws Exception {
        AudioCacheMap before = new AudioCacheMap();
        before.setStatus("http://x/old.mp3", CacheItem.CacheState.QUEUED);
        before.save(app, "other.dat", new TaskMonitor());
        service(AudioCacheUpdater.class).onHandleIntent(updateIntent("other.dat", "http://x/a.mp3", "/music/a.mp3"));
        assertEquals(List.of("AudioCacheUpdater.broadcast.SAVED"), actions());

        AudioCacheMap after = new AudioCacheMap();
        after.load(app, "other.dat", new TaskMonitor());
        assertTrue(after.isDownloaded("http://x/a.mp3"));
        assertEquals("/music/a.mp3", after.getFilePath("http://x/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, after.getStatus("http://x/a.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, after.getStatus("http://x/old.mp3"));

        // a cancel that stops the service during the save is reported, and the file stays as it was
        service(CancelledUpdater.class).onHandleIntent(updateIntent("other.dat", "http://x/b.mp3", "/music/b.mp3"));
        assertEquals(List.of("AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.CANCELLED"), actions());
        after.load(app, "other.dat", new TaskMonitor());
        assertFalse(after.contains("http://x/b.mp3"));
    }

    @Test
    public void updaterReportsErrorForMissingExtra() {
        service(AudioCacheUpdater.class).onHandleIntent(updateIntent("other.dat", null, "/music/a.mp3"));
        assertEquals(List.of("AudioCacheUpdater.broadcast.ERROR"), actions());
        assertFalse(app.getFileStreamPath("other.dat").exists());
    }

    /** Sends DOWNLOAD to the service and runs the FileDownloader it starts. */
    void download(AudioCacheService cache, String uri, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
        if (autoplay != null) {
            intent.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        }
        cache.onStartCommand(intent, 0, 1);
        Intent request = nextStarted(FileDownloader.class);
        service(FileDownloader.class).onHandleIntent(request);
        actions();
    }

    @Test
    public void cacheServiceDownloadsIntoCacheAndAutoplays() throws Exception {
        AudioCacheService cache = service(AudioCacheService.class);
        String uri = base + "/track.mp3";
        // The autoplay PendingIntent sends the broadcast "test.PLAY". After the download finishes
        // it is the first broadcast the shadow application recorded.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        download(cache, uri, play);
        assertTrue(cache.isReady(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        // The file lands under the service's own directory, with the served bytes intact.
        assertTrue(cache.getFilePath(uri).startsWith(cache.getDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertTrue(actions().contains("AudioCache.broadcast.DOWNLOADED"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // a second request for the cached file leaves the service out of the foreground
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheServiceDeletesDownload() throws Exception {
        AudioCacheService cache = service(AudioCacheService.class);
        // The query string makes a key distinct from the other tests' keys while the server still
        // answers with the track.
        String uri = base + "/track.mp3?delete";
        download(cache, uri, null);
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        // DELETE removes the file and reports its path in TO_PATH, and the key is no longer ready.
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isReady(uri));

        // a deletion that ends after the service is destroyed is reported all the same
        String other = base + "/track.mp3?destroyed";
        download(cache, other, null);
        String path = cache.getFilePath(other);
        // Old broadcasts are cleared so that await finds the new DELETED, not the earlier one.
        received.clear();
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", other), 0, 3);
        // services.get(0) is the cache service, the first service built in this test. It is
        // destroyed before the deletion is reported, and DELETED must still arrive with the path.
        services.get(0).destroy();
        assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void savedCacheLoadsBackThroughLoader() throws Exception {
        AudioCacheService first = service(AudioCacheService.class);
        String uri = base + "/track.mp3?saved";
        download(first, uri, null);
        // SAVE_CACHE starts an AudioCacheSaver, which is then run synchronously. SAVED confirms
        // the cache file was written.
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved.dat"), 0, 2);
        service(AudioCacheSaver.class).onHandleIntent(nextStarted(AudioCacheSaver.class));
        assertTrue(actions().contains("AudioCache.broadcast.SAVED"));
        AudioCacheService.registerCache("saved.dat", null);

        AudioCacheService second = service(AudioCacheService.class);
        second.loadCache("saved.dat");
        // Loading happens in the AudioCacheLoader this call starts, so the key is not ready until
        // that loader has run.
        assertFalse(second.isReady(uri));
        service(AudioCacheLoader.class).onHandleIntent(nextStarted(AudioCacheLoader.class));
        assertTrue(actions().contains("AudioCache.broadcast.LOADED"));
        assertTrue(second.isReady(uri));
        // After the load, the second service resolves the key to the same file path the first one
        // downloaded to.
        assertEquals(first.getFilePath(uri), second.getFilePath(uri));
    }

    @Test
    public void mapEvictsBeyondCapacityAndReportsChanges() throws Exception {
        List<String> deleted = new ArrayList<>();
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> deleted.add(uri + " " + result));
        map.statusListener = (file, status) -> changes.add(file + " " + status);
        File oldest = new File(app.getCacheDir(), "a.mp3");
        Files.write(oldest.toPath(), AUDIO);
        map.setPath("a", oldest.getPath());
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.CacheState.QUEUED);
        map.setProgressAndStatus("c", 50, CacheItem.CacheState.DOWNLOADING);
        assertEquals(List.of("a true"), deleted);
        assertFalse(oldest.exists());
        assertFalse(map.contains("a"));
        // Only the setStatus and setProgressAndStatus calls reached the status listener, once
        // each, for "b" and "c".
        assertEquals(List.of("b QUEUED", "c DOWNLOADING"), changes);
        try {
            // Loading a file that does not exist throws FileNotFoundException instead of leaving
            // the map empty.
            map.load(app, "missing.dat", new TaskMonitor());
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
