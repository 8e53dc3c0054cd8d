/*
 * Plays tracks through the main screen Audio278561, with the real AudioService and Robolectric's
 * media player behind it, then checks views, service state and sent intents. setUp starts the
 * local TestServer and an AppHost with its screen, and keeps the host's AudioService. The helpers
 * act as a user would, tapping a row, clicking a view or picking an options item, and then settle
 * the host. tap also advances 200 ms so the track is running. All timing is on the simulated
 * clock, where asset track 1 lasts about two seconds.
 */
package com.mivorio.mgynapp.lagureligi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.AudioManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback, driven through Audio278561 with the real AudioService behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The URL of row 2, which also shows up in that track's share text.
     */
    private static final String REMOTE = "http://localhost:8000/remote_track.wav";
    /**
     * Prefix of the service's intent extra keys.
     */
    private static final String EXTRA = "com.mivorio.mgynapp.lagureligi.extra.";
    private AppHost host;
    private Audio278561 activity;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        TestServer.start();
        host = new AppHost();
        activity = host.start();
        service = host.service(AudioService.class);
    }

    @Test
    public void tapPlaysPauseBlinksPlayResumes() {
        tap(0);
        assertEquals("Asset Track 1", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertShown(R.id.pause, R.id.play);
        // The screen dump marks the playing row with >.
        assertTrue(host.screen().contains("row 0: >  Asset Track 1"));

        click(R.id.pause);
        assertShown(R.id.play, R.id.pause);
        int pausedAt = service.getCurrentPosition();
        View time = activity.findViewById(R.id.time_current);
        // While paused the current time blinks, so samples at 600 and 1100 ms show different
        // visibility.
        host.advance(600);
        int first = time.getVisibility();
        host.advance(500);
        assertNotEquals(first, time.getVisibility());

        click(R.id.play);
        // Resumed where it was, not started again
        assertTrue(pausedAt > 0 && service.getCurrentPosition() >= pausedAt);
        assertShown(R.id.pause, R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextPreviousAndShuffleOrder() {
        // No current track: play starts the first one
        click(R.id.play);
        host.advance(200);
        assertEquals("Asset Track 1", text(R.id.track_title));
        click(R.id.next);
        host.advance(200);
        assertEquals("Asset Track 2", text(R.id.track_title));
        click(R.id.prev);
        host.advance(200);
        assertEquals("Asset Track 1", service.getNowPlayingText());

        menu(R.id.shuffle_mode_on);
        Playlist list = service.getPlaylist();
        // In shuffle mode next follows shuffleOrder: the expected index is the entry right after
        // the current index's place there.
        int expected = list.shuffleOrder.get(list.shuffleOrder.indexOf(list.getCurrentIndex()) + 1);
        click(R.id.next);
        host.advance(200);
        assertEquals(expected, list.getCurrentIndex());
        assertEquals(list.getItem(expected), service.getCurrentItem());
    }

    @Test
    public void repeatModeDecidesAtTrackEnd() {
        // One click on the repeat indicator gives ONE_TRACK, so after 2500 ms the two-second track
        // 1 is playing again.
        click(R.id.indicator_repeat);
        tap(0);
        host.advance(2500);
        assertEquals("Asset Track 1", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        menu(R.id.repeat_mode_all);
        // Under ALL_TRACKS, 1500 ms after tapping row 5 the list has come back to index 0, track
        // 1.
        tap(5);
        host.advance(1500);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Asset Track 1", text(R.id.track_title));

        menu(R.id.repeat_mode_off);
        // With repeat off, the same track end stops the service and the title falls back to
        // no_track.
        tap(5);
        host.advance(1500);
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertShown(R.id.play, R.id.pause);
    }

    @Test
    public void seekMovesPlaybackAndStopResets() {
        tap(1);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Seeks track 2 to 2100 ms as a user drag. The position must land within 200 ms, and the
        // time shows 0:02 because seconds are truncated.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
        host.settle();
        assertTrue(Math.abs(service.getCurrentPosition() - 2100) < 200);
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesAreKept() {
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // Kept to compare the indicator's tint when it is off against later states.
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // After the screen is destroyed and rebuilt, the indicator tint and menu checks must still
        // show the modes.
        host.controller.pause().stop().destroy();
        host.settle();
        activity = host.start();
        shuffle = activity.findViewById(R.id.indicator_shuffle);
        assertNotEquals(off, shuffle.getColorFilter());
        // The options menu is rebuilt before its check marks are read.
        activity.invalidateOptionsMenu();
        host.settle();
        assertTrue(item(R.id.shuffle_mode_on).isChecked());
        assertTrue(item(R.id.repeat_mode_all).isChecked());
        menu(R.id.shuffle_mode_off);
        assertEquals(off, shuffle.getColorFilter());
    }

    @Test
    public void shareTellsWhatIsPlaying() {
        // Before anything plays, the text ends in Songs.
        assertEquals("Listening to Songs", share());
        tap(0);
        assertEquals("Listening to Asset Track 1", share());
        tap(2);
        assertEquals("Listening to Remote Track " + REMOTE, share());
        menu(R.id.stop);
        // Not playing: the list's current track
        assertEquals("Listening to Remote Track " + REMOTE, share());

        // Builds row 1's context menu and selects its group 4 items, which share that row's track.
        ContextMenuBuilder contextMenu = new ContextMenuBuilder(activity);
        activity.onItemContextMenu(contextMenu, 1);
        for (int i = 0; i < contextMenu.size(); i++) {
            if (contextMenu.getItem(i).getGroupId() == 4) {
                activity.onContextItemSelected(contextMenu.getItem(i));
            }
        }
        assertEquals("Listening to Asset Track 2", sharedText());
    }

    @Test
    public void failingTrackEndsInErrorAfterRetries() {
        // A 2000 ms track with 50 ms preparation that raises error 1 at 100 ms on every attempt.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(2000, 50);
        broken.scheduleErrorAtOffset(100, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), broken);
        tap(2);
        host.advance(1000);
        assertTrue(service.isStopped());
        // Three retries have run within 1000 ms before the service gives up and shows the failure
        // title.
        assertEquals(3, service.retryCount);
        assertEquals("Unable to play Remote Track", text(R.id.track_title));
        assertShown(R.id.play, R.id.pause);
    }

    @Test
    public void passingFocusLossPausesThenResumes() {
        tap(0);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener given with the latest focus request, called directly below to simulate
        // focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.settle();
        assertShown(R.id.play, R.id.pause);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.settle();
        assertShown(R.id.pause, R.id.play);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playForAListItDoesNotHoldLoadsItFirst() {
        // The list id is read before teardown; the play intent must bring back this same list.
        String id = service.getPlaylist().playlistId;
        host.controller.pause().stop().destroy();
        host.settle();
        // As after a restart of the player, with the screen gone: it holds no list
        service.setPlaylist(null);
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", id);
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio278561_PlaylistManager.createLoadIntent(host.app, "Audio278561_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        // Called directly while the service holds no list, so it stays stopped until the pending
        // load intent has run. Settling then lets it load the list and play row 1.
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isStopped());
        host.settle();
        host.advance(200);
        assertEquals(id, service.getPlaylist().playlistId);
        assertEquals("Asset Track 2", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    private void tap(int row) {
        activity.onItemClick(row);
        host.settle();
        // 200 ms lets the tapped track get past preparation and start playing.
        host.advance(200);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private MenuItem item(int id) {
        // Items are looked up in the toolbar's menu, which holds the options menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void menu(int id) {
        // Calls the selection handler directly rather than clicking a menu view.
        activity.onOptionsItemSelected(item(id));
        host.settle();
    }

    private String share() {
        menu(R.id.share);
        return sharedText();
    }

    private String sharedText() {
        // Consumes the next started activity and requires it to be a send intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks a pair such as play and pause, where exactly one is VISIBLE and the other GONE.
     */
    private void assertShown(int shown, int gone) {
        assertEquals(View.VISIBLE, activity.findViewById(shown).getVisibility());
        assertEquals(View.GONE, activity.findViewById(gone).getVisibility());
    }
}
