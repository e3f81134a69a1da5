/*
 * Tests, under Robolectric, the info dialog that a long press on a playlist row opens. A loopback
 * HTTP server answers /7.html with statusPage, but only once the answer latch opens or five
 * seconds pass, so each test controls what a live-stream lookup receives and when. Asset tags come
 * from ShadowMediaMetadataRetriever, keyed by a DataSource built the way the app builds it. Tests
 * press a row, let the host run and read the newest dialog.
 */
package com.evretec.robot.sounds;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds back the server's reply. Most tests count it down before pressing, so the answer comes
     * at once; the cancel test counts it down only after cancelling.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private volatile String statusPage;
    private HttpServer server;
    private Host host;
    private Audio366375 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which liveItem reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // The result of await is ignored, so after five seconds the page is sent even if
                // the latch never opened.
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // asset file descriptors are told apart by where the asset starts
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new Host();
        activity = Robolectric.buildActivity(Audio366375.class).setup().get();
        host.run();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AudioItem item(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    /**
     * Changes row 1 in place. The server serves only /7.html, so the status lookup must build that
     * path from this URL's host and port rather than fetch /stream.
     */
    private AudioItem liveItem() {
        AudioItem item = item(1);
        item.sourceType = AudioItem.SourceType.LIVE;
        item.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        return item;
    }

    /**
     * Gives null for a view that isn't visible, so asserting text on a hidden section fails
     * instead of reading stale text.
     */
    private String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void anAssetShowsItsTags() throws Exception {
        AssetFileDescriptor fd = activity.getAssets().openFd("hello.ogg");
        // Builds the same key the app builds from its own descriptor of hello.ogg, since the
        // transform reduces a descriptor to its start offset.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Hello, human");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Robot");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        host.longPress(activity, 3, 6);
        host.run();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hello, human", text(dialog, R.id.title_text));
        assertEquals("Robot", text(dialog, R.id.artist_text));
        assertEquals("2026", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals("The robot says hello.", text(dialog, R.id.description_text));
    }

    @Test
    public void aSoundWithoutTagsShowsItsTitleAndHidesTheEmptySections() {
        host.longPress(activity, 0, 6);
        host.run();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Beep", text(dialog, R.id.title_text));
        // A plain sound with no tags leaves each of these sections hidden rather than shown empty.
        for (int id : new int[]{R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aLiveStreamShowsTheServersListenersAndSong() {
        statusPage = "<html><body>12,1,40,100,9,128,Bolts, Nuts and Gears</body></html>";
        answer.countDown();
        liveItem();

        host.longPress(activity, 1, 6);
        host.run();

        Dialog dialog = ShadowDialog.getLatestDialog();
        String newline = System.getProperty("line.separator");
        assertEquals("Boop" + newline + newline + "Bolts, Nuts and Gears", text(dialog, R.id.title_text));
        // By this expectation, 12 is the listener count, 9 the unique count, 40 the peak, 100 the
        // maximum and 128 the bitrate.
        assertEquals("Server online" + newline + "Listeners: 12 (9 unique)" + newline + "Peak listeners: 40" + newline
                + "Max listeners: 100" + newline + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aServerAnsweringGarbageShowsTheItemAlone() {
        // With no comma list to parse, the lookup yields nothing and only the item's own title is
        // shown.
        statusPage = "<html><body>No status here</body></html>";
        answer.countDown();
        liveItem();

        host.longPress(activity, 1, 6);
        host.run();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Boop", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        // A real pool runs the task off the main looper, so it can block in the HTTP request while
        // the latch is still closed.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        statusPage = "1,1,1,1,1,1,Too late";
        liveItem();
        host.longPress(activity, 1, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        TrackInfoTask task = activity.pendingTask;
        progress.cancel();
        // Runs the main-looper work queued by the cancel, so the task is cancelled before the
        // server is released.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        answer.countDown();
        // Gives any late result a second to post; the asserts below then show that no new dialog
        // appeared and that the progress dialog stayed closed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }
}
