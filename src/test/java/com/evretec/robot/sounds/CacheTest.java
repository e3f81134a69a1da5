/*
 * Checks, under Robolectric, how the audio cache downloads, pins, cancels, deletes, saves, loads
 * and trims sounds. Each test gets a local HTTP server that serves the sounds and a receiver that
 * records AudioCache broadcasts by the last segment of their names. Each test also gets a saved
 * playlist for the expandable sound board, with items 0 to 3 being a, slow, missing and page. Long
 * presses on the screen, intents delivered through Host and direct calls on AudioCacheMap drive
 * the cache. Assertions read the files on disk, the CacheItem states and the recorded broadcasts.
 */
package com.evretec.robot.sounds;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Every served sound has this many bytes, so a complete download is checked by file length.
     */
    private static final byte[] SOUND = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Released when the server starts answering the slow request, so a cancel can be timed to land
     * in the middle of a download.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;
    /**
     * Kept so a test can drive the activity's lifecycle after startup.
     */
    private ActivityController<PlaylistTest.ExpandableSoundboard> screen;
    private Audio366375 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.ogg")) {
                // A 404 with length -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // page.ogg is answered with 200 but with an HTML content type, which the tests
                // expect to end in ERROR.
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page.ogg") ? "text/html" : "audio/ogg");
                exchange.sendResponseHeaders(200, SOUND.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    boolean slow = path.equals("/slow.ogg");
                    if (slow) {
                        slowRequested.countDown();
                    }
                    // The body goes out as 30 flushed chunks of 100 bytes; for slow.ogg the 30 ms
                    // pauses stretch it to about 0.9 s.
                    for (int i = 0; i < SOUND.length; i += 100) {
                        out.write(SOUND, i, 100);
                        out.flush();
                        if (slow) {
                            sleep(30);
                        }
                    }
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Reports external storage as mounted for the whole run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction("com.evretec.robot.sounds.AudioCache.broadcast." + name);
        }
        // An intent matches only if each of its categories is in the filter, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host = new Host();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the last segment, so an action ending in ".broadcast.DOWNLOADED" is
                // recorded as "DOWNLOADED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // Saved before any screen starts, so every test sees the same four items.
        savePlaylist("a.ogg", "slow.ogg", "missing.ogg", "page.ogg");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it, since the handler cannot rethrow
            // InterruptedException.
            Thread.currentThread().interrupt();
        }
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once and frees its port.
        server.stop(0);
    }

    /**
     * The saved playlist the expandable sound board loads: one sound on the test server per name.
     */
    private void savePlaylist(String... names) throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "Audio366375/playlist_0";
        playlist.className = PlaylistTest.ExpandableSoundboard.class.getName();
        for (String name : names) {
            AudioItem item = new AudioItem();
            item.url = base + name;
            item.title = name;
            item.sourceType = AudioItem.SourceType.URL;
            playlist.items.add(item);
        }
        new Playlist.Loader(playlist).save(app, "Audio366375_playlist.json");
    }

    private void startScreen() {
        screen = Robolectric.buildActivity(PlaylistTest.ExpandableSoundboard.class).setup();
        host.run();
        activity = screen.get();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadStoresThePinnedFileAndDeleteRemovesIt() {
        startScreen();
        // After this press and the run, a.ogg must be fully downloaded, pinned and DOWNLOADED, and
        // the cache file must exist.
        host.longPress(activity, 0, 12);
        host.run();

        String url = base + "a.ogg";
        File file = new File(cache().getFilePath(url));
        assertEquals(SOUND.length, file.length());
        assertTrue(cache().getItem(url).pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(url).state);
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue("the cache is saved once the download is done", app.getFileStreamPath("audio_cache.dat").exists());
        // A second identical press on a sound that is already cached must end with the cache
        // service out of the foreground.
        host.longPress(activity, 0, 12);
        host.run();
        assertTrue("asking again for a cached sound leaves the foreground", shadowOf(cache()).isForegroundStopped());

        // This long press on the same item must delete the file, unpin it and send DELETED.
        host.longPress(activity, 0, 19);

        host.run();
        assertFalse(file.exists());
        assertFalse(cache().getItem(url).pinned);
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void downloadAndPlayPlaysTheFetchedFile() {
        startScreen();
        host.longPress(activity, 0, 11);
        host.run();

        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // Playback must come from the cache file, not from a stream of the URL.
        assertEquals(DataSource.toDataSource(cache().getFilePath(base + "a.ogg")), shadowOf(service.player).getDataSource());
    }

    @Test
    public void cancellingASlowDownloadLeavesNoFile() throws Exception {
        startScreen();
        host.longPress(activity, 1, 12);
        // The download intent is taken from the started services and handed to FileDownloader
        // directly; the latch wait that follows makes sure the server is mid-response before the
        // cancel.
        Intent download = shadowOf(app).getNextStartedService();
        host.service(FileDownloader.class).onStartCommand(download, 0, 1);
        assertTrue(slowRequested.await(5, TimeUnit.SECONDS));

        host.longPress(activity, 1, 13);

        host.run();

        String url = base + "slow.ogg";
        // A cancel in the middle of the body must leave the item CANCELLED and no partial file.
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(url).state);
        assertFalse(new File(cache().getFilePath(url)).exists());
    }

    @Test
    public void aCancelWithoutExtrasStopsWhateverIsDownloading() throws Exception {
        startScreen();
        host.longPress(activity, 1, 12);
        host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(slowRequested.await(5, TimeUnit.SECONDS));

        // A CANCEL with no extras names no URL, yet the running download must still end.
        host.deliver(new Intent("com.evretec.robot.sounds.FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        host.run();

        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(base + "slow.ogg").state);
    }

    @Test
    public void aDestinationDirectoryTakesTheFileNameOfTheUrl() {
        File dir = app.getFilesDir();
        // TO_PATH names a directory, so the file is stored under the URL's last segment, a.ogg.
        host.deliver(new Intent(app, FileDownloader.class)
                .putExtra("com.evretec.robot.sounds.extra.FROM_URI", base + "a.ogg")
                .putExtra("com.evretec.robot.sounds.extra.TO_PATH", dir.getPath()));
        assertEquals(SOUND.length, new File(dir, "a.ogg").length());
    }

    @Test
    public void aLoadOfAnotherCacheFileIsReportedAndCanBeRepeated() throws Exception {
        startScreen();
        // Broadcasts from starting the screen are dropped, so only the two loads are counted.
        broadcasts.clear();
        Intent load = new Intent("com.evretec.robot.sounds.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra("com.evretec.robot.sounds.extra.FILENAME", "other.dat");
        for (String name : new String[]{"one.ogg", "two.ogg"}) {
            // Each pass rewrites other.dat with a different pinned URL, so the second check proves
            // the file is read again rather than kept from the first load.
            AudioCacheMap other = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            other.setPinned(base + name, true);
            other.save(app, "other.dat");
            app.startService(load);
            host.run();
            assertTrue(AudioCacheService.getCacheMap("other.dat").getItem(base + name).pinned);
        }
        assertEquals("[LOADED, LOADED]", broadcasts.toString());
        // Loading another file fills its own map, and the screen's cache gains nothing.
        assertFalse("the current cache stays", cache().isCached(base + "one.ogg"));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillUnpinsTheItem() {
        startScreen();
        host.longPress(activity, 0, 12);
        host.run();
        String url = base + "a.ogg";
        // Held before onDestroy so the assertions still reach the map the delete works on.
        AudioCacheMap map = cache().cacheMap;

        host.longPress(activity, 0, 19);
        cache().onDestroy();
        // Idling the main looper lets the delete's completion run after the service is gone.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(new File(map.getFilePath(url)).exists());
        assertFalse(map.getItem(url).pinned);
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void aMissingFileAndAnHtmlPageEndInError() {
        startScreen();
        host.longPress(activity, 2, 12);
        host.run();
        host.longPress(activity, 3, 12);
        host.run();

        assertEquals(CacheItem.CacheState.ERROR, cache().getItem(base + "missing.ogg").state);
        assertEquals(CacheItem.CacheState.ERROR, cache().getItem(base + "page.ogg").state);
        // The rejected HTML body must not be left on disk.
        assertFalse(new File(cache().getFilePath(base + "page.ogg")).exists());
        assertTrue(broadcasts.contains("ERROR"));
    }

    @Test
    public void aSavedCacheIsReadBackByTheNextProcess() {
        startScreen();
        host.longPress(activity, 0, 12);
        host.run();
        Intent save = new Intent("com.evretec.robot.sounds.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        app.startService(save);
        host.run();

        // A new Host and a cleared broadcast list make the second start read the cache back from
        // the saved file.
        host = new Host();
        broadcasts.clear();
        startScreen();
        CacheItem item = cache().getItem(base + "a.ogg");
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(cache().isDownloaded(base + "a.ogg"));
    }

    private void saveOldCache(String name) throws Exception {
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        old.setPinned(base + name, true);
        // Written under the old per-screen file name, which the service merges when it starts.
        old.save(app, "Audio366375_cache.dat");
    }

    @Test
    public void theOldPerScreenCacheIsMergedOnceThenMarked() throws Exception {
        saveOldCache("old.ogg");
        startScreen();
        assertTrue(cache().getItem(base + "old.ogg").pinned);
        // After the merge the old file is deleted and marked as not found.
        assertFalse(app.getFileStreamPath("Audio366375_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio366375_cache.dat"));

        saveOldCache("again.ogg");
        // With the mark in place, a newly written old file is neither merged nor deleted.
        startScreen();
        assertFalse(cache().isCached(base + "again.ogg"));
        assertTrue(app.getFileStreamPath("Audio366375_cache.dat").exists());
    }

    @Test
    public void returningToTheScreenUnpinsAnItemWhoseFileIsGone() {
        startScreen();
        host.longPress(activity, 0, 12);
        host.run();
        String url = base + "a.ogg";
        // Deleting the file behind the cache's back leaves a pinned item with nothing on disk.
        assertTrue(new File(cache().getFilePath(url)).delete());

        // A full cycle of leaving and returning to the activity must notice the missing file and
        // unpin the item.
        screen.pause().stop().restart().start().resume();
        host.run();
        assertFalse(cache().getItem(url).pinned);
    }

    @Test
    public void pastItsSizeLimitTheCacheDeletesTheLeastRecentlyUsedUnpinnedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The limit is 1, and the listener records each deleted URL, adding " failed" when the
        // delete did not succeed, so a failed delete would show up in the list.
        AudioCacheMap map = new AudioCacheMap(1, (url, path, success) -> deleted.add(url + (success ? "" : " failed")));
        new File(map.getDirectory()).mkdirs();
        String[] urls = {base + "old.ogg", base + "pinned.ogg", base + "new.ogg"};
        for (String url : urls) {
            // The three files are 400 KiB each; the 5 ms sleep gives each READY entry a later
            // time, so old.ogg is the least recently used.
            Files.write(new File(map.getFilePath(url)).toPath(), new byte[400 * 1024]);
            map.setState(url, CacheItem.CacheState.READY);
            Thread.sleep(5);
        }
        // Only old.ogg is left to delete: pinned.ogg is pinned and new.ogg was touched last.
        map.setPinned(urls[1], true);
        map.setState(urls[2], CacheItem.CacheState.DOWNLOADED);
        // Idling the main looper lets any work posted there run before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Exactly one deletion, of old.ogg, and it did not fail.
        assertEquals(Collections.singletonList(urls[0]), deleted);
        assertFalse(new File(map.getFilePath(urls[0])).exists());
        assertTrue(new File(map.getFilePath(urls[1])).exists());
        assertTrue(new File(map.getFilePath(urls[2])).exists());
    }
}
