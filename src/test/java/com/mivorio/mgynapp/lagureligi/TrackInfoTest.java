/*
 * Checks the track information dialog opened from context-menu group 6: a progress dialog while a
 * background lookup runs, then an AlertDialog with the title, the server or file figures and the
 * description. Each test replaces the screen's playlist through showList, which builds one with
 * the expander and sends the PLAYLIST_EXPANDED broadcast that makes the screen show it. Live items
 * are looked up on a MediaServer started for each test, or on HeldServer, which holds its answers
 * until released so a test can cancel or rotate mid-lookup. awaitInfo polls because the result
 * reaches the screen only when the looper is settled.
 */
package com.mivorio.mgynapp.lagureligi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The context menu's track information dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Started and stopped around each test, apart from TestServer's shared one; tests build its
     * URLs from getPort().
     */
    private final MediaServer server = new MediaServer(0, new File("stubs/mediaserver/files"));
    private AppHost host;

    @Before
    public void setUp() throws IOException {
        server.start();
        host = new AppHost();
        host.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Gives the screen a list of these "url|type" items, titled T0, T1... and described D0, D1... */
    private void showList(String... items) {
        int n = items.length;
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            // The bar is escaped because split takes a regex; "track_1.wav|asset" gives file
            // track_1.wav and type asset.
            files[i] = items[i].split("\\|")[0];
            types[i] = items[i].split("\\|")[1];
            titles[i] = "T" + i;
            descriptions[i] = "D" + i;
        }
        Playlist.Expander expander = new Playlist.Expander(host.app);
        expander.name = "Audio278561/playlist_763553_495624_278561";
        expander.setTracks(files, titles, descriptions, types);
        // The manager's current list is replaced directly, and the broadcast makes the screen show
        // it as if it had just been expanded.
        Audio278561_PlaylistManager.setCurrentPlaylist(expander.build());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        host.settle();
    }

    private void trackInfo(int row) {
        host.contextItem(6, row);
    }

    /** Waits for the info dialog: the lookup runs on a background thread. */
    private Dialog awaitInfo() throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds; each round settles the looper so a result
        // posted from the lookup thread can show its dialog.
        for (int i = 0; i < 100; i++) {
            host.settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A ProgressDialog is a platform dialog, not a support AlertDialog, so waiting goes on
            // while only the progress dialog shows.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no track info dialog");
    }

    private void closeInfo(Dialog dialog) {
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** Recreates the screen as a rotation does. Robolectric keeps no managed dialogs across it, so
     * the one showing is brought back as the platform does (created, prepared, shown). */
    private void rotate() {
        // Ids 2 and 3 are the managed dialogs to restore, 2 checked first; 0 means none was
        // showing.
        int shown = showing(2) ? 2 : showing(3) ? 3 : 0;
        host.controller.recreate();
        if (shown != 0) {
            host.controller.get().showDialog(shown);
        }
        host.settle();
    }

    private boolean showing(int id) {
        Dialog dialog = shadowOf(host.controller.get()).getDialogById(id);
        return dialog != null && dialog.isShowing();
    }

    private static String lines(String... lines) {
        // Expected multi-line texts are joined with the JVM's line separator.
        return String.join(System.getProperty("line.separator"), lines);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden section reads as null, which assertNull uses to check that it isn't shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** A stream server whose /7.html answers wait until it is released. */
    private static class HeldServer extends Thread {
        /**
         * Port 0 lets the system choose a free port, which url() reads back.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicInteger requests = new AtomicInteger();

        HeldServer() throws IOException {
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                // Serves one client at a time: each connection is counted on accept, then waits on
                // the latch; once released the latch stays open and later clients are answered at
                // once.
                while (true) {
                    Socket client = socket.accept();
                    requests.incrementAndGet();
                    release.await();
                    // The request is never read, so every path gets this body; the rotation test
                    // expects it shown as 3 listeners, 2 unique, peak 4, maximum 10, 96 kbps and
                    // title Held Song.
                    client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<html><body>3,1,4,10,2,96,Held Song</body></html>".getBytes("UTF-8"));
                    client.close();
                }
            } catch (Exception ex) {
                // closed at the end of the test
            }
        }

        String url() {
            return "http://localhost:" + socket.getLocalPort() + "/stream";
        }
    }

    @Test
    public void liveItemShowsServerFiguresThenOnlyTitleWhenServerIsDown() throws Exception {
        server.setTitle("Evening, live");
        server.setBitrate(128);
        server.setMaxListeners(50);
        showList("http://localhost:" + server.getPort() + "/stream|live");
        InputStream listener = new URL("http://localhost:" + server.getPort() + "/stream").openStream();
        // Reading from the stream keeps a connection open, which shows up below as the one
        // listener.
        listener.read(new byte[64]);

        trackInfo(0);
        Dialog dialog = awaitInfo();
        assertEquals(lines("T0", "", "Evening, live"), text(dialog, R.id.title_text));
        assertEquals(lines("Stream is online", "Listeners: 1 (1 unique)", "Peak listeners: 1", "Maximum listeners: 50",
                "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
        assertEquals("D0", text(dialog, R.id.description_text));
        listener.close();
        closeInfo(dialog);

        // With the server down only the item's own title and description remain, and the server
        // section is hidden.
        server.stop();
        trackInfo(0);
        dialog = awaitInfo();
        assertEquals("T0", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("D0", text(dialog, R.id.description_text));
    }

    @Test
    public void assetItemShowsFileMetadataAndUnopenableAssetShowsOffline() throws Exception {
        // Names an asset's data source by the length its RIFF header gives.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                try {
                    ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                    new FileInputStream(fd).getChannel().read(header, offset);
                    // Bytes 4-7 hold the little-endian RIFF chunk size, which counts everything
                    // after the first 8 bytes; adding 8 gives the file length, matching the key
                    // built from track_2.wav's length below.
                    return "wav:" + (header.getInt(4) + 8);
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        });
        // Metadata is registered only for track_2's data source, so track_1 has none.
        DataSource track2 = DataSource.toDataSource("wav:" + new File("src/main/assets/Audio278561/track_2.wav").length());
        ShadowMediaMetadataRetriever.addMetadata(track2, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low Tone");
        ShadowMediaMetadataRetriever.addMetadata(track2, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        showList("track_1.wav|asset", "track_2.wav|asset", "missing.wav|asset");

        trackInfo(1);
        Dialog dialog = awaitInfo();
        assertEquals(lines("T1", "", "Low Tone"), text(dialog, R.id.title_text));
        // The bitrate of 64000 bit/s shows as 64 kbps, and the listener figures are 0 for a file.
        assertEquals(lines("Stream is online", "Listeners: 0 (0 unique)", "Peak listeners: 0", "Maximum listeners: 0",
                "Bitrate: 64 kbps"), text(dialog, R.id.shoutcast_text));
        closeInfo(dialog);

        // track_1.wav carries no metadata: title and description only.
        trackInfo(0);
        dialog = awaitInfo();
        assertEquals("T0", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        closeInfo(dialog);

        // missing.wav cannot be opened, so the server section reads offline while the title and
        // description still show.
        trackInfo(2);
        dialog = awaitInfo();
        assertEquals("T2", text(dialog, R.id.title_text));
        assertEquals("Stream is offline", text(dialog, R.id.shoutcast_text));
        assertEquals("D2", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        HeldServer held = new HeldServer();
        showList(held.url() + "|live");
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(ProgressDialog.class, progress.getClass());

        // Cancelled while HeldServer still holds its answer; releasing it afterwards lets the
        // lookup finish, and the 300 ms sleep gives any result time to arrive.
        progress.cancel();
        host.settle();
        held.release.countDown();
        Thread.sleep(300);
        host.settle();
        // The held request was made, yet no info dialog followed: the latest dialog is still the
        // cancelled progress dialog and the screen has no pending task.
        assertEquals(1, held.requests.get());
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertNull(host.controller.get().pendingTask);
        // Closing the socket makes accept throw, which ends HeldServer's loop.
        held.socket.close();
    }

    @Test
    public void openInfoDialogAndPendingLookupSurviveRotation() throws Exception {
        HeldServer held = new HeldServer();
        showList("http://localhost:" + server.getPort() + "/stream|live", held.url() + "|live");
        trackInfo(0);
        awaitInfo();
        rotate();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The reshown dialog keeps the title looked up before rotation; this test sets no title on
        // the server.
        assertEquals(lines("T0", "", "Media Server Live"), text(dialog, R.id.title_text));
        assertEquals("D0", text(dialog, R.id.description_text));
        closeInfo(dialog);

        trackInfo(1);
        rotate();
        // The lookup starts again for the new screen; the old one was cancelled with its screen.
        assertEquals(ProgressDialog.class, ShadowDialog.getLatestDialog().getClass());
        held.release.countDown();
        dialog = awaitInfo();
        // One request from each screen: the cancelled lookup's connection had already been
        // accepted and counted.
        assertEquals(2, held.requests.get());
        assertEquals(lines("T1", "", "Held Song"), text(dialog, R.id.title_text));
        assertEquals(lines("Stream is online", "Listeners: 3 (2 unique)", "Peak listeners: 4", "Maximum listeners: 10",
                "Bitrate: 96 kbps"), text(dialog, R.id.shoutcast_text));
        held.socket.close();
    }
}
