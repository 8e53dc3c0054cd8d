/*
 * Owns the single MediaPlayer and the player state, and does its work on the main thread: intents
 * arrive through onStartCommand, and calls from the playlist manager's thread are posted there
 * through handler. A track moves from Preparing to Playing once prepareAsync finishes and audio
 * focus is granted; a pause during preparation becomes Paused, so onPrepared doesn't start it.
 * Failures retry the same track before giving up, and every state, track and text change is
 * mirrored into the Playlist and broadcast locally.
 */
package com.mivorio.mgynapp.lagureligi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer. The screen binds it (ServiceBinder) and drives it with the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; every change goes out as a local broadcast.
 */
public class AudioService extends Service {
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Attempts of a failing track after the first one, before the ERROR broadcast.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * The running instance, for the playlist manager's static calls.
     */
    private static volatile AudioService instance;

    /**
     * Retries of the current track so far; reset on every new play request.
     */
    public int retryCount = 0;

    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and the next releasePlayer; it guards every MediaPlayer call
     * that needs a prepared player.
     */
    private boolean prepared;
    private PlayerState playerState = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * The index in the player, kept apart from the playlist's current index so play can tell a
     * repeat request from a new one.
     */
    private int playingIndex = -1;
    /**
     * Set when a passing focus loss paused playback; the next focus gain resumes only while it is
     * set.
     */
    private boolean resumeRequested;

    // A PLAY request for a list the service didn't hold, waiting for the manager to load it
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;

    private AudioManager audioManager;
    private LocalBroadcastManager broadcaster;
    private Handler handler;

    public String getPlayAction() {
        return "com.mivorio.mgynapp.lagureligi.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.mgynapp.lagureligi.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.mgynapp.lagureligi.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.mivorio.mgynapp.lagureligi.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.mivorio.mgynapp.lagureligi.audio.action.NEXT";
    }

    /**
     * The manager has loaded a playlist: plays it when a PLAY request waits for that list.
     * Called on the manager's worker thread.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        playPending(playlist);
    }

    /**
     * The manager has expanded a playlist: plays it when a PLAY request waits for that list.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        playPending(playlist);
    }

    private static void playPending(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted so the pending fields and the player are touched only on the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any other list, or no pending request, is ignored, so loads the service
                    // didn't ask for never start playback.
                    if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
                        int index = service.pendingIndex;
                        // The list may have changed since the request: find the track by its title
                        AudioItem item = loaded.getItem(index);
                        // Example: the request named index 4 titled "Intro"; if the loaded list
                        // has "Intro" at 2, index 2 plays. If no title matches, 4 is kept, and
                        // play falls back to 0 when 4 is out of range.
                        if (service.pendingTitle != null && (item == null || !service.pendingTitle.equals(item.title))) {
                            for (int i = 0; i < loaded.size(); i++) {
                                if (service.pendingTitle.equals(loaded.getItem(i).title)) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        // Cleared before play, so a second load of the same list doesn't restart
                        // it.
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(index);
                    }
                }
            });
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The list gets the service's current state at once, not only on the next change.
            playlist.playerState = playerState;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track in the player, or null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, its URL when it has none, "" with no track.
     */
    public String getNowPlayingText() {
        String text = "";
        if (currentItem != null) {
            if (currentItem.title != null && currentItem.title.length() > 0) {
                text = currentItem.title;
            } else if (currentItem.url != null) {
                text = currentItem.url;
            }
        }
        return text;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && (currentItem.isRemote() || currentItem.type.isLiveStream());
    }

    /**
     * Position in ms, -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The track's length in ms; -1 before it is prepared, and for a live stream, which has none.
     */
    public int getDuration() {
        return prepared && !currentItem.type.isLiveStream() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);

            // Sent right after seekTo is issued, with the requested position rather than one the
            // player confirmed.
            Intent intent = newBroadcast("com.mivorio.mgynapp.lagureligi.broadcast.POSITION_CHANGED");
            intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.SEEK_POSITION", msec);
            broadcaster.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Stored on the playlist itself, so a playlist set later brings its own mode.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether playback resumes when audio focus comes back after a passing loss.
     */
    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The main-thread handler that playPending posts to.
        handler = new Handler(Looper.getMainLooper());
        // Published last, after the fields playPending reads are set.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // Each PLAY request gets a fresh retry budget.
            retryCount = 0;
            int index = intent.getIntExtra("com.mivorio.mgynapp.lagureligi.extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.PLAYLIST_ID");
            // A PLAY without PLAYLIST_ID, or for the list already held, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Not our list: have the manager load it; playPending plays it when it arrives
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.TITLE");
                PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.mgynapp.lagureligi.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        // If the intent was cancelled nothing loads, and the request waits until a
                        // load of that list, a stop or a newer request replaces it.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException ignored) {
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // previous() and next() return -1 when there is nowhere to go, and moveTo ignores
                // -1.
                moveTo(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                moveTo(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // The system doesn't recreate the service after killing it; the next intent starts it
        // again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Focus is abandoned with the same listener it was requested with.
        audioManager.abandonAudioFocus(focusListener);
        // Cleared only if it still points here, so a newer instance keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the track at index (the first one when index isn't valid); the paused current track
     * resumes, the playing or preparing one goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Same index and same URL mean the same track: PLAY of index 3 while 3 plays changes
        // nothing, while Paused resumes it; a list with another URL at 3 restarts the track.
        boolean sameTrack = currentItem != null && index == playingIndex
                && AudioItem.isSame(currentItem, playlist.getItem(index));
        if (!sameTrack) {
            startTrack(index);
        } else if (playerState == PlayerState.Paused) {
            resume();
        }
    }

    /**
     * Plays the track that Playlist.next or previous chose; -1 (nothing there) changes nothing.
     */
    private void moveTo(int index) {
        if (index != -1) {
            retryCount = 0;
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // The old player is released first, so no callbacks arrive from it for the new track, and
        // prepared drops to false.
        releasePlayer();
        playlist.setCurrentIndex(index);
        playingIndex = index;
        currentItem = playlist.getItem(index);

        // Preparing is set before prepareAsync, so onPrepared starts playback unless a pause
        // changes the state first.
        setState(PlayerState.Preparing);
        broadcaster.sendBroadcast(newBroadcast("com.mivorio.mgynapp.lagureligi.broadcast.TRACK_CHANGED"));
        sendNowPlayingText();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        try {
            if (currentItem.isAsset()) {
                // Asset tracks lie in the playlist's folder under assets: folder "songs" and url
                // "a.mp3" open "songs/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
                // The AssetFileDescriptor overload exists from API level 24; older versions pass
                // the descriptor with the asset's offset and length.
                if (Build.VERSION.SDK_INT >= 24) {
                    mediaPlayer.setDataSource(afd);
                } else {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                afd.close();
            } else {
                mediaPlayer.setDataSource(currentItem.url);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // A setup failure takes the same retry path as a player error; onPlaybackError may
            // call startTrack again directly, at most MAX_RETRIES times in a row.
            onPlaybackError();
        }
    }

    private void startPlayback() {
        // Focus is requested on every start and resume; if it is refused, the track stays prepared
        // but Paused.
        int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            startPlayback();
        } else {
            // Paused while preparing: onPrepared starts it
            setState(PlayerState.Preparing);
        }
    }

    private void pause() {
        // Only Playing calls into the player; Preparing just becomes Paused so onPrepared won't
        // start it; Paused and Stopped change nothing.
        if (playerState == PlayerState.Playing) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        } else if (playerState == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing the track makes the next PLAY, even of the same index, start fresh; clearing
        // pendingPlaylistId stops a list that arrives later from starting playback.
        currentItem = null;
        playingIndex = -1;
        pendingPlaylistId = null;
        audioManager.abandonAudioFocus(focusListener);
        setState(PlayerState.Stopped);
        sendNowPlayingText();
        stopSelf();
    }

    /**
     * Retries the track up to MAX_RETRIES times, then stops with the ERROR broadcast.
     */
    private void onPlaybackError() {
        // Example: the first failure sets retryCount to 1 and restarts; the fourth failure in a
        // row, at retryCount 3, stops. Only a new request or a move to another track resets the
        // count, so a later failure of a track that played uses the same count.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack(playingIndex);
        } else {
            // Built before stop, which clears currentItem and would leave the text empty.
            String message = getString(R.string.error_unable_to_play, getNowPlayingText());
            stop();

            Intent intent = newBroadcast("com.mivorio.mgynapp.lagureligi.broadcast.ERROR");
            intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.ERROR_MESSAGE", message);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void setState(PlayerState state) {
        // Mirrored into the playlist and broadcast as the enum's name, so receivers compare
        // against PlayerState names.
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }

        Intent intent = newBroadcast("com.mivorio.mgynapp.lagureligi.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.STATE", state.name());
        broadcaster.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast("com.mivorio.mgynapp.lagureligi.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // A pause while preparing leaves it paused
            if (playerState == PlayerState.Preparing) {
                startPlayback();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The repeat and shuffle modes decide; -1 means the list is done
            int index = playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
            if (index == -1) {
                // The list is finished: stop releases the player and ends the service.
                stop();
            } else {
                // moveTo resets retryCount for the next track.
                moveTo(index);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            onPlaybackError();
            // Returning true marks the error handled, so MediaPlayer doesn't also call
            // onCompletion.
            return true;
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A passing loss, ducking included, pauses playback; resumeRequested is set only if it
            // was actually playing, so a track the user had paused stays paused on gain.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                if (playerState == PlayerState.Playing) {
                    pause();
                    resumeRequested = true;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A lasting loss clears the flag, so a later gain doesn't restart playback.
                resumeRequested = false;
                pause();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resumes only after a passing loss paused playback and the state is still Paused.
                if (resumeRequested && playerState == PlayerState.Paused) {
                    resumeRequested = false;
                    resume();
                }
            }
        }
    };
}
