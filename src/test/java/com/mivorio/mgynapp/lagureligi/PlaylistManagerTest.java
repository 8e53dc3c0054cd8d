/*
 * Drives the screen through AppHost against the shared TestServer and checks the rows it shows and
 * the broadcasts the playlist manager sends. setUp registers an app-wide receiver that records
 * each broadcast as its action suffix plus any status extra, so a test can compare a whole
 * sequence as one string. leave() ends the screen and clears that record, so a second start() can
 * be checked on its own. The saved playlist file lasts across starts within a test, so later
 * starts load it, or find it stale or unreadable once the test rewrites it.
 */
package com.mivorio.mgynapp.lagureligi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen's start and its playlist manager: load, expand and save.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every manager broadcast; the receiver strips it, so an action ending in
     * PLAYLIST_SAVED is recorded as just that word.
     */
    private static final String BROADCAST = "com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.";
    private static final String LIST = "#EXTM3U\n#EXTINF:1,M3U Track 1\nhttp://localhost:8000/m3u_track_1.wav\n"
            + "#EXTINF:1,M3U Track 2\nhttp://localhost:8000/m3u_track_2.wav\n";
    private final List<String> broadcasts = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.STATUS");
                // Recorded as "ACTION STATUS", for example "PLAYLIST_NOT_LOADED NOT_FOUND", or as
                // the bare action when no status extra is present.
                broadcasts.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Copies the shipped files back and restarts the server if a test stopped it, so a list
        // changed through setList or a stopped server does not carry into the next test.
        TestServer.start();
    }

    private void leave() {
        // Ends the screen but keeps the receiver, which is registered on the application, and the
        // saved playlist file, so the next start sees the earlier save.
        host.controller.pause().stop().destroy();
        host.settle();
        broadcasts.clear();
    }

    private String rows() {
        // With (?s) the "track: .*" branch runs to the end of the text, so the title line, the
        // track line and the time and button lines are all dropped, leaving only the "row n:"
        // lines.
        return host.screen().replaceAll("(?s)^title: [^\n]*\n|track: .*", "");
    }

    @Test
    public void firstStartShowsEveryTrackAndTheExpandedListThenSavesIt() {
        host.start();
        assertEquals("title: Songs\n"
                + "row 0:    Asset Track 1\nrow 1:    Asset Track 2\nrow 2:    Remote Track\nrow 3:    Live Stream\n"
                + "row 4:    M3U Track 1\nrow 5:    M3U Track 2\n"
                + "track: No track selected\ntime: 0:00 / 0:00\nplay: shown, pause: gone, seek bar: disabled\n", host.screen());
        // There is no saved file yet, so loading reports NOT_FOUND, and the list is then expanded
        // and written out.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertTrue(host.app.getFileStreamPath("Audio278561_playlist.json").exists());
        assertFalse(host.controller.get().findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void laterStartLoadsTheSavedListAndAStaleOrBadOneIsExpandedAgain() throws Exception {
        host.start();
        String shown = rows();
        leave();
        host.start();
        assertEquals(shown, rows());
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts.toString());

        File saved = host.app.getFileStreamPath("Audio278561_playlist.json");
        leave();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Moves savedAt back two days (2 × 86 400 000 ms), which the manager reports as STALE on
        // the next start.
        json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
        host.start();
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());

        leave();
        Files.write(saved.toPath(), "{not a playlist".getBytes("UTF-8"));
        host.start();
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals(shown, rows());
    }

    @Test
    public void refreshFollowsAChangedListAndSurvivesAnUnreachableServer() throws Exception {
        Audio278561 screen = host.start();
        // Replaces the two m3u entries with one, so after a refresh row 4 holds New Track and no
        // row 5 exists.
        TestServer.setList("#EXTM3U\n#EXTINF:1,New Track\nhttp://localhost:8000/m3u_track_2.wav\n");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        assertTrue(rows().contains("row 4:    New Track\n"));
        assertFalse(rows().contains("row 5"));

        String shown = rows();
        TestServer.stop();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        // With the server down the refresh fails: the status is ERROR_EXPANDING, the rows stay as
        // they were and the refresh item's action view is collapsed again.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio278561_PlaylistManager.readStatus(screen));
        assertTrue(broadcasts.contains("ERROR ERROR_EXPANDING"));
        assertEquals(shown, rows());
        assertFalse(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aReloadKeepsTheTrackThatThePlayerIsPlaying() throws Exception {
        Audio278561 screen = host.start();
        screen.onItemClick(5);
        host.advance(200);
        // Dropping LIST's first 8 characters removes its "#EXTM3U\n" header, so the list becomes
        // New Track, M3U Track 1, M3U Track 2; rows 0-3 stay, and the playing M3U Track 2 moves
        // from row 5 to row 6.
        TestServer.setList("#EXTM3U\n#EXTINF:1,New Track\nhttp://localhost:8000/remote_track.wav\n" + LIST.substring(8));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        AudioService player = host.service(AudioService.class);
        // The player's index follows the track to 6 instead of staying at 5, and the row shows it
        // as playing with ">".
        assertEquals(6, player.getPlaylist().getCurrentIndex());
        assertEquals("M3U Track 2", player.getCurrentItem().title);
        assertTrue(rows().contains("row 6: >  M3U Track 2\n"));
    }
}
