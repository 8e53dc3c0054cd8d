/*
 * Runs playlist work on the service's worker thread: each queued intent loads a playlist file,
 * expands the current playlist from string-array resources, or saves it to a private file, and a
 * cancel intent stops work in progress. Results go out as local broadcasts that carry the
 * filename, the playlist id or a status name. Each status change is also written to shared
 * preferences, so the static status helpers can read it from any context. The loaded or expanded
 * playlist is kept in a static field, so an expand or save request acts on whatever an earlier
 * load, expand or setCurrentPlaylist left there. Cancellation arrives through onStartCommand on
 * the main thread and reaches the worker through volatile fields and the loader and expander
 * objects.
 */
package com.mivorio.mgynapp.lagureligi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio278561_PlaylistManager extends IntentService {
    /**
     * Set by the expand action and read from the main thread by onStartCommand and onDestroy,
     * hence volatile; it is replaced on every expand and never cleared.
     */
    private volatile Playlist.Expander playlistExpander;
    /**
     * Replaced by each load and each save, so after a save it is the saving loader; the cancel
     * paths on the main thread set its state to CANCELLED.
     */
    private volatile Playlist.Loader playlistLoader;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts report this value, so it
     * must be set before broadcastError or the not-loaded broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent and never reset in this class, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so a loaded playlist outlives the service instance that loaded it; EXPAND and SAVE
     * act on it, and the static getter and setter let other classes read or replace it.
     */
    private static Playlist currentPlaylist;


    /**
     * The name passed to the superclass labels the worker thread.
     */
    public Audio278561_PlaylistManager() {
        super("Audio278561_PlaylistManager");
    }

    /**
     * Each ACTION_ and broadcast constant below begins with this string.
     */
    private static final String ACTION_PREFIX = "com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.";
    /**
     * Preference file that holds the status key; readStatus and setStatus must use the same name.
     */
    private static final String PREFS_NAME = "com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager";
    private static final String SP_STATUS_KEY = "STATUS";

    /**
     * Creates an intent that asks the playlist manager to load a playlist file.
     *
     * @param context  used to address the service.
     * @param filename of the playlist file to load.
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio278561_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which runs only when the
        // limit is positive; without this extra the handler would use its own default.
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the prefix to use for all intent actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the status of the playlist manager from shared preferences.
     *
     * @param contextWrapper containing the application context.
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(SP_STATUS_KEY)) {
            // setStatus stores name(), so valueOf maps it back; a string that matched no constant
            // would make valueOf throw IllegalArgumentException rather than fall back to UNKNOWN.
            status = PlaylistStatus.valueOf(sp.getString(SP_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Indicate whether or not the playlist manager is expanding a playlist.
     *
     * @param contextWrapper containing an application content.
     * @return true if the PlaylistManager is expanding a playlist, false otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicate whether or not the playlist manager is saving or expanding a playlist.
     *
     * @param contextWrapper containing an application content.
     * @return true if the PlaylistManager is saving or expanding a playlist, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicate whether or not the playlist manager is loading or expanding a playlist.
     *
     * @param contextWrapper containing an application content.
     * @return true if the PlaylistManager is loading or expanding a playlist, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * If the service is destroyed mid-task, a load in progress is marked CANCELLED and a pending
     * or running expansion is cancelled, but the loader is left alone while status is SAVING so a
     * save is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.state == Playlist.Loader.LoaderState.LOADING ||
                            playlistLoader.state == Playlist.Loader.LoaderState.SAVING)) {
                playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.Expander.ExpanderState.PENDING ||
                        playlistExpander.state == Playlist.Expander.ExpanderState.EXPANDING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a LOAD queued before an
     * EXPAND finishes and sets currentPlaylist first; every action sets its status before doing
     * work, so status queries see it as started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // read parameters from the intent
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // createLoadIntent always supplies 0, so this default only applies to intents
                // built elsewhere without the extra.
                final long maxAgeMillisecs = intent.getLongExtra(
                        PARAM_MAX_AGE_MILLISECS,
                        86400000L);

                // A missing or empty filename ends the request with ERROR_LOADING before any
                // loader is created; the error broadcast has no filename extra when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load the playlist from the file
                Playlist playlist = loadPlaylist(filename,
                        maxAgeMillisecs);

                // Checked after loading because a cancel can arrive on the main thread while
                // loadPlaylist runs; a cancelled run reports CANCELLED_LOADING even if a playlist
                // was built, and currentPlaylist stays unchanged.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published only on success, so a failed or stale load keeps the previous
                    // playlist for later EXPAND or SAVE requests.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(PARAM_FILENAME, filename);
                    loadedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why nothing loaded, such as STALE or
                    // NOT_FOUND as set inside loadPlaylist.
                    notLoadedIntent.putExtra(PARAM_STATUS, status.name());
                    notLoadedIntent.putExtra(PARAM_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
                // mid-expansion; its id is captured for the error broadcasts.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = unexpandedPlaylist.playlistId;

                // read the parameters from the intent
                int playlistFilesResId = intent.getIntExtra(
                        PARAM_PLAYLIST_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                        PARAM_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(
                        PARAM_DESC_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        PARAM_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                // An empty filename forces no save; a null filename still reads the flag, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ?
                        false :
                        intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                // expand the playlist
                Playlist expandedPlaylist = null;
                // A cancel received before this point skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.playlistId);
                } else {
                    if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.Expander(
                                    unexpandedPlaylist.playlistId, unexpandedPlaylist.category);
                            if (playlistExpander != null) {
                                String[] playlistFiles = resources.getStringArray(playlistFilesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] desc = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander is created with only the id and category, so these
                                // fields are copied over before expand and build produce the new
                                // playlist.
                                playlistExpander.context = unexpandedPlaylist.context;
                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.groupName = unexpandedPlaylist.groupName;
                                playlistExpander.sortOrder = unexpandedPlaylist.sortOrder;

                                expandedPlaylist = playlistExpander
                                        .expand(playlistFiles, titles, desc, trackTypes).build();
                            }
                        }
                    }
                }

                // Checked even if a playlist was built, since onStartCommand or onDestroy may
                // cancel the expander from the main thread during expand.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the unexpanded playlist, before currentPlaylist is replaced by
                        // the expanded one below.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(expandedIntent);

                        // The save runs after the expanded broadcast, so receivers hear of the
                        // expansion before the save result; status then moves through SAVING to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // read parameters from the intent
                String filename = intent.getStringExtra(PARAM_FILENAME);
                // Whatever playlist is current is saved; if none is, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;

                // save the playlist to the file
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename         of the playlist file to load.
     * @param maxAgeMillisecs in milliseconds before the playlist is considered stale.
     * @return the Playlist if successfully loaded, or null if not.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        playlistLoader = new Playlist.Loader();
        if (playlistLoader != null) {
            Playlist playlist = null;
            try {
                // The time is taken before load, so age is measured from the start of this
                // request; for example, with a max age of 1000 and loadedAt 1500 ms earlier, the
                // age of 1500 exceeds 1000 and the result is STALE.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() &&
                        (playlistLoader.state != Playlist.Loader.LoaderState.FAILED)) {
                    long ageMillisecs = now - playlistLoader.loadedAt;
                    // A negative age, meaning loadedAt lies after now, also counts as stale; a max
                    // age of 0 or less skips the whole check.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the load before the result returns to onHandleIntent,
                    // which may still discard it if a cancel arrived.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass; a
                // missing file gives NOT_FOUND and other read failures give ERROR_LOADING, and
                // both leave the result null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

     /**
     * Save a playlist to a file.
     *
     * @param playlistToSave the playlist to save
     * @param filename         of the file to save it into
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist or a null or empty filename fails before any file is opened.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The new loader wraps the playlist for writing and replaces any earlier loader, so a
        // cancel intent now changes this loader's state.
        playlistLoader = new Playlist.Loader(playlistToSave);
        if (playlistLoader != null) {
            try {
                playlistLoader.state = Playlist.Loader.LoaderState.SAVING;
                DataOutputStream dos = null;
                try {
                    // openFileOutput with MODE_PRIVATE creates or overwrites the file in the app's
                    // private files directory; because of the buffer, data may not reach the file
                    // until the flush below.
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));

                    playlistLoader.save(dos);
                    playlistLoader.state = Playlist.Loader.LoaderState.SAVED;
                } catch (IOException e) {
                    // Marked FAILED before rethrowing, so the loader's state agrees with the outer
                    // catch, which sets ERROR_SAVING and broadcasts the error.
                    playlistLoader.state = Playlist.Loader.LoaderState.FAILED;
                    throw e;
                } finally {
                    if (dos != null) {
                        try {
                            // flush contents of buffer to file
                            dos.flush();
                        } catch (IOException e) {
                            // A flush failure is rethrown once close has run, so it also ends in
                            // ERROR_SAVING.
                            throw e;
                        } finally {
                            // close file, even when the flush failed
                            dos.close();
                        }
                    }
                }
                // Reached only when writing, flushing and closing all completed without an
                // exception, so the saved broadcast follows a closed file.
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(PARAM_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the PlaylistManager's status and saves it to shared preferences.
     *
     * @param nextStatus the status to set.
     */
    private void setStatus(PlaylistStatus nextStatus) {
        // The field is set first for broadcasts from this thread; commit writes the preference
        // synchronously, so readStatus elsewhere sees the new value once this returns.
        status = nextStatus;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(SP_STATUS_KEY, nextStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     *
     * @param filename   associated with the attempted operation
     * @param playlistId of the playlist associated with the attempted operation..
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast the error
        Intent i = new Intent();
        i.setAction(ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status current at the time of the call, which is why each caller sets
        // an error or cancel status just before.
        i.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            i.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Gets the current playlist.
     *
     * @return Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param nextPlaylist to set
     */
    static void setCurrentPlaylist(Playlist nextPlaylist) {
        // Replacing the playlist here changes what the next EXPAND or SAVE request works on.
        currentPlaylist = nextPlaylist;
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so a cancel takes
     * effect while onHandleIntent is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the expander again and,
                // unless saving, the loader.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Actions matched in onHandleIntent; CANCEL is also matched earlier in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.action.CANCEL";

    /**
     * Sent only through the local broadcast manager, so only receivers registered in this app's
     * process get them, each with CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and broadcasts; FILENAME appears on both.
     */
    private static final String PARAM_FILENAME = "com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.FILENAME";
    private static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PARAM_STATUS = "com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.STATUS";
    private static final String PARAM_PLAYLIST_ID = "com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PARAM_PLAYLIST_FILES_RES_ID = "com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = "com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESC_RES_ID = "com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
