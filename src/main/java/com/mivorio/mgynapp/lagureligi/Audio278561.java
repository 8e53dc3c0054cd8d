/*
 * An Android screen that lists audio tracks in a RecyclerView and drives a bound playback service
 * and a bound audio cache service. The playlist comes from one of two sources. Either it is built
 * at once from string-array resources, or a playlist-manager service loads, expands or saves it
 * and reports back by local broadcast, after which transferPlaylistToService hands it to the
 * playback service. Transport buttons, the seek bar and the shuffle and repeat toggles send
 * intents to the playback service, and that service's state broadcasts come back to update the
 * same controls. Each track's long-press menu covers track info, setting a ringtone, notification
 * or alarm sound through a permission chain, sharing, and cache downloads. onStart binds both
 * services and registers three receivers, and onStop undoes all of it, so service fields are only
 * current between those two calls.
 */
package com.mivorio.mgynapp.lagureligi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the transport and toggle buttons, and as the PlaylistAdapter
 * item-click and context-menu listener, so row taps arrive in onItemClick and long presses in
 * onItemContextMenu.
 */
public class Audio278561 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Cache file that the cache service is switched to when it connects. Any other cache file it
     * had open is saved first.
     */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
    /**
     * This screen's own cache file. On cache connect, AudioCacheLoader is asked to merge it into
     * the shared file and delete it, unless it is already gone or is the file currently open.
     */
    private static final String AUDIO_CACHE_FILENAME = "Audio278561_cache.dat";
    /**
     * File name passed with every playlist-manager request: save, load, expand, and the load
     * PendingIntent given to the player for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio278561_playlist.json";

    /**
     * Maximum age of a saved playlist accepted on a normal start and in onRestart: 86,400,000 ms =
     * 24 × 60 × 60 × 1000, one day. onCreate passes 0 instead while track info is being restored.
     */
    private static final long msecsInCacheInvalidateTime = 86400000L;

    /**
     * Bundle key for currentTitle, so the track-title text survives recreation and is shown again
     * by restoreState.
     */
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    private static boolean enabledFlag = true;
    /**
     * Static, so one checker is shared by every instance. Only isParentReachable consults it.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Found in onCreate. Receivers and several menu cases call getAdapter on it, so those paths
     * assume onCreate has run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaylistPosition to read the first fully visible row, and by refreshAdapter to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Result of Playlist.isExpandable. When true, the playlist goes through the manager's load and
     * expand path instead of a static build, onStop saves it, and onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Keys written in onSaveInstanceState and read back in restoreState. Each key pairs with one
     * field of the same meaning.
     */
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Holds lastUrl, the live-stream URL whose status lookup returned nothing.
     */
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Named preferences file holding the shuffle and repeat modes as enum names. It is separate
     * from the activity-private preferences used for scroll position and track state.
     */
    private static final String PREFS_NAME = "com.mivorio.mgynapp.lagureligi.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Managed-dialog ids for showDialog and removeDialog. DIALOG_GETTING_TRACK_INFO is the
     * progress dialog shown while metadata is fetched, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the activity-private preferences returned by getPreferences. savePlaylistPosition
     * writes all three, and refreshAdapter reads KEY_LIST_INDEX to restore the scroll.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Index of this class in the activity_000_classes array, matched in onCreate, or -1 when no
     * entry matches. Share texts use it for a fallback title through ActivityTitles.getTitle.
     */
    int parentIndex = -1;

    /**
     * Refresh menu item, set only when the menu was created with refreshNeeded true. While it is
     * null, showRefreshSpinner records the request in refreshSpinning instead.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh item. It is set once the playlist is known to be
     * expandable and survives recreation through the bundle.
     */
    private boolean refreshNeeded;
    /**
     * True while a spinner was requested before the menu existed. onCreateOptionsMenu then starts
     * it, and hideRefreshSpinner clears it.
     */
    private boolean refreshSpinning;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean resumedFromRetain;
    /**
     * Started by cacheConnection once the cache service is bound, and cancelled and dropped in
     * onStop.
     */
    private Audio278561.CacheSyncTask cacheSyncTask;
    /**
     * When true, track 0 is played as soon as refreshAdapter or onServiceConnected sees both a
     * playlist and a service. It is cleared after use.
     */
    private boolean reloadPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by refreshAdapter or by onServiceConnected, whichever first has both a playlist and a
     * service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop. A null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio278561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The parent screen can be reached only under the theme that themeChecker reports as material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isTheme(this, "material");
    }

    /**
     * Taken from the binder's serviceReference in onServiceConnected and set to null in onDestroy.
     * It stays set after an unbind, so callers check for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * cacheBinding is set when bindService is called and cacheBound when the connection arrives.
     * onStop unbinds if either is set, then clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Display rotation recorded in onCreate, or -1 if no display was returned.
     */
    private int lastRotation = -1;
    /**
     * True from the moment showTrackInfo opens the info dialog until OK or cancel closes it. It is
     * saved across recreation, and onCreate then asks for a fresh playlist (maximum age 0).
     */
    private boolean showingTrackInfo;
    /**
     * Inflated anew each time onCreateDialog builds the info dialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the info dialog. It is saved on recreation, reapplied
     * in onPrepareDialog, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog, filled by showTrackInfo or by the asset failure path, and
     * saved in the bundle. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog starts the matching task from it, and it is cleared when a result
     * arrives or the dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. Cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * A live stream whose lookup returned nothing is stored here. hasNewUrl then skips asking for
     * the same URL again and shows empty metadata at once.
     */
    volatile String lastUrl;

    /**
     * Builds the share text for one item as the listening_to string. With title "Song", artist "A"
     * and year "1999" the name is "Song (A, 1999)". With only an album "B" it is "Song (B)". A
     * remote item gets a space and its URL appended. An item without a title falls back to its
     * URL, and a null item gives an empty name.
     */
    private String describeNowPlaying(AudioItem now)
    {
        String trackName = "";
        if (now != null)
        {
            String title = now.title;
            if (title != null && title.length() > 0)
            {
                String artist = now.artist;
                String album = now.album;
                String year = now.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty. Fields are joined with ", " in the fixed order artist, album, year.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    } else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                trackName = title;
                if (now.isRemote())
                {
                    if (trackName.length() > 0)
                    {
                        trackName += " ";
                    }
                    trackName += now.url;
                }
            } else {
                String fileName = now.url;
                if (fileName != null && fileName.length() > 0)
                {
                    trackName = now.url;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by the which argument. Back or an
     * outside tap goes to cancelListener instead, so both listeners must clear any pending
     * request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending request, then asks before opening the system write-settings page. The
     * answer returns through onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which continues
     * with checkRingtonePermission for the same type and position.
     */
    private void checkWriteSettingsPermission(int type, int pendingId)
    {
        pendingRequestFor = type;
        pendingRequestForId = pendingId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings entry for this app, not the
                                // general list.
                                intent.setData(Uri.parse("package:com.mivorio.mgynapp.lagureligi"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            // Any button other than OK counts as a refusal, so the pending pair
                            // goes back to -1 and onActivityResult will not resume anything.
                            default:    // Action was cancelled.
                                pendingRequestFor = -1;
                                pendingRequestForId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestFor = -1;
                    pendingRequestForId = -1;
                }
            });
    }

    /**
     * Before API 23 (M) there is no runtime grant for system settings, so the method reports true.
     * From M on, the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * The type value doubles as the permission request code, so onRequestPermissionsResult can map
     * the answer back to a sound type. It takes one of three paths: with storage already granted
     * it sets the sound at once and clears the pending pair; when a rationale is due it shows a
     * dialog first; otherwise it requests directly.
     */
    private void checkRingtonePermission(int type, int pendingId)
    {
        pendingRequestFor = type;
        pendingRequestForId = pendingId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestFor still equals type at this point, so the
                                // request code is the same as on the direct path.
                                ActivityCompat.requestPermissions(Audio278561.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestFor);
                                break;

                            default:    // Action was cancelled.
                                pendingRequestFor = -1;
                                pendingRequestForId = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestFor = -1;
                        pendingRequestForId = -1;
                    }
                }
                        );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps each request code to its RingtoneManager type. An unknown code does nothing but
            // still clears the pending pair.
            switch (type)
            {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsRingtone(pendingId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SET_NOTIFICATION:
                    setAsRingtone(pendingId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SET_ALARM_SOUND:
                    setAsRingtone(pendingId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Remember to clear this because we have already used it.
            pendingRequestFor = -1;
            pendingRequestForId = -1;
        }
    }

    /**
     * Loads the delayed ad into the same contentAdLayout container that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Every precondition has its own toast: external storage must be mounted, a playlist must
     * exist, the position must be valid, and the item must not be a live stream. A plain ringtone
     * also needs phone hardware. Only when all pass is SetRingtoneService started with the item,
     * the playlist folder and the sound type.
     */
    private void setAsRingtone(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // getSoundTypeName throws IllegalArgumentException for any type other than
                        // the three RingtoneManager ones, and the callers here pass only those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.mgynapp.lagureligi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.mgynapp.lagureligi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.mgynapp.lagureligi.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null url is never new. With lastUrl null, any non-null url counts as new.
     */
    private boolean hasNewUrl(String url)
    {
        return url != null && !url.equals(lastUrl);
    }

    /**
     * A missing TelephonyManager counts as phone hardware present. Only PHONE_TYPE_NONE means no
     * phone, and then the ringtone entry and ringtone setting are refused.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Codes 1 to 3 serve both as permission request codes and as the sound-type selector in
     * checkRingtonePermission. Code 50 marks the return from the write-settings page. All four
     * share the single pendingRequestFor slot.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Runs as the metadata task callback. Clearing pendingTask first means a later cancel of the
     * progress dialog finds nothing to cancel. The dialog work is posted to the handler, which was
     * created with the activity on its thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metaData)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Metadata counts as present only when it is non-null and not the
                    // TrackMetadata.empty() instance, compared by reference. In that case the song
                    // title goes below the item title after two line separators.
                    if (metaData != null && metaData != TrackMetadata.empty())
                    {
                        String eol = System.getProperty("line.separator");

                        if (metaData.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + eol + eol + metaData.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The first line reads online when status is non-zero and offline
                        // otherwise. The remaining lines show current and unique listeners, peak,
                        // maximum and bitrate, each separated by the system line separator.
                        shoutcast = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol +
                                getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, metaData.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, metaData.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, metaData.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for metadata lookups.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new lookup starts the description at the top, unlike a restored dialog,
                    // which keeps its saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream whose status page gave nothing is not asked again.
                    if (item.type.isLiveStream() && (metaData == null || metaData == TrackMetadata.empty()))
                    {
                        lastUrl = item.url;
                    }
                }
            });
        }
    }

    /**
     * One Toast instance is reused and only its text changes, so rapid toggles replace the message
     * instead of queueing several. Null or empty messages are dropped.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The playlist is not put in the intent. It is placed with
     * Audio278561_PlaylistManager.setCurrentPlaylist before the service is started. The outcome
     * arrives as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.action.SAVE", null, this, Audio278561_PlaylistManager.class);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio278561_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Current playlist of this screen. It is replaced by loaded or expanded playlists, or by the
     * service's instance when onServiceConnected finds the two isSameAs each other.
     */
    private Playlist playlist;
    private AudioCacheCallbacks playlistSession;

    /**
     * Returns "audio_event". Callers discard the value.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looked up again on each updateControls call and nulled in onStop. The receivers and
     * progressUpdater skip their work while it is null.
     */
    private SeekBar progressBar;
    /**
     * The three text views, and the play and pause buttons below, are found lazily by their
     * setters. Nulling them, as playTrack and onStop do for the title view, forces a fresh lookup.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when no view exists. It is compared with the
     * no_track string to decide whether a title may be overwritten or cleared.
     */
    private String currentTitle;
    /**
     * Request type and playlist position carried across permission dialogs and the settings page.
     * Both are -1 when nothing is pending, and every completion or refusal path resets them.
     */
    private int pendingRequestFor = -1;
    private int pendingRequestForId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;

    /**
     * Returns the display name of a RingtoneManager sound type for toast messages. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int id;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Defaults until applyThemeColors derives them from the toolbar theme or a swatch. iconColor
     * marks active controls and tintColor marks inactive shuffle and repeat states.
     */
    private int iconColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches. They decide which entries onItemContextMenu adds, whether
     * onContextItemSelected acts on them, and whether the share action appears in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private int toolbarColor;
    /**
     * Visibility the blinker applies on its next run. It flips after each run.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the activity's thread.
     */
    private final Handler handler = new Handler();

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME if the saved copy is no older than
     * maxAgeMsecs. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMsecs)
    {
        Intent intent = new Intent("com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.action.LOAD", null, this, Audio278561_PlaylistManager.class);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);

        startService(intent);
    }

    /**
     * Moves this playlist's cursor, then reads the item from the adapter's playlist. Nothing is
     * played unless both that item and a service exist. A play intent with TRACK_INDEX then goes
     * to the service. If the service is not bound, the same intent is used to bind again.
     * Otherwise the controls are refreshed at once.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // The retry count and the resume request are reset so the new track starts from a
                // clean state rather than continuing an earlier retry.
                audioService.retryCount = 0;
                audioService.setResumeRequested(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.TRACK_INDEX", index);

                startService(intent);

                // Dropping the title view makes updateControls see it as null and take the title
                // from the service's now-playing text.
                trackTitleView = null;

                // audioService survives the unbind in onStop, so a play request after that can
                // reach this branch and rebind.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Order matters here. First the service is stored and the controls refreshed. Next the
        // time blinks if our playlist is paused. Then the two playlists are reconciled. Only after
        // that does any pending autoplay or reload run, so that playTrack works on the reconciled
        // playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService)b.serviceReference.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                {
                    blinkerStart();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When both describe the same playlist, this screen adopts the service's
                    // instance, so the current index and player state it holds are the ones shown
                    // and the adapter redraws from it.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                }

                // autoPlayTrack is used here only when the playlist already exists. If the
                // playlist arrives later, refreshAdapter consumes it instead. Either way it is
                // used at most once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                }
                else if (reloadPending)
                {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Switches the cache service to the shared cache file in three cases. With no cache map
        // loaded it switches directly. With a map but no file name open it switches with the flag
        // set true. With a different file open it saves that file first and then switches.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService)b.serviceReference.get();
            cacheBound = true;

            // Switch the service to the shared cache file, saving any other open cache first
            if (SHARED_CACHE_FILENAME.length() > 0)
            {
                if (cacheService.cacheMap != null)
                {
                    if (!SHARED_CACHE_FILENAME.equals(cacheService.currentFile))
                    {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0)
                        {
                            cacheService.setCurrentFile(SHARED_CACHE_FILENAME, true);
                        }
                        else
                        {
                            cacheService.saveFile(cacheService.currentFile);
                            cacheService.setCurrentFile(SHARED_CACHE_FILENAME, false);
                        }
                    }
                }
                else
                {
                    cacheService.setCurrentFile(SHARED_CACHE_FILENAME, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            // The activity's own cache file is merged into the shared one by AudioCacheLoader and
            // then deleted, as MERGE_AND_DELETE asks. This is skipped when that file is already
            // merged or missing, or is the file currently open.
            if (AUDIO_CACHE_FILENAME.length() > 0 && !AudioCacheService.isNotFound(cacheService, AUDIO_CACHE_FILENAME)
                    && !AUDIO_CACHE_FILENAME.equals(cacheService.currentFile))
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME", AUDIO_CACHE_FILENAME);
                intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // The sync task starts only after the file switch above. It reaches the playlist and
            // both services through the activity reference it is given.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio278561.this;
            cacheSyncTask.execute();
        }

        // Only the flag is cleared. cacheService keeps its last value, and code that uses it
        // checks cacheBound or null separately.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            playlistSession = null;
        }
    };

    // Toggles the current time display on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The running flag prevents a second post while one is pending. The first toggle comes after
     * the blinker's delayMillis.
     */
    private void blinkerStart()
    {
        if (blinker != null)
        {
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.task, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes any pending toggle and forces the time back to visible, so leaving the paused state
     * never leaves the time hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Poll period in milliseconds for progressUpdater while the track is playing.
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;
    private static final String MIME_TYPE_TEXT = "text/plain";

    /**
     * Reads the service position into the seek bar and time text, and posts itself again only
     * while the service reports playing. Pausing or stopping therefore ends the polling. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * True only when both the service and the playlist exist and the playlist isSameAs the
     * service's. Most UI updates and the whole AudioServiceReceiver depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        boolean result = false;

        if (audioService != null && playlist != null)
        {
            result = playlist.isSameAs(audioService.getPlaylist());
        }

        return result;
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, to this playlist and to the icon. It then commits the mode
     * name synchronously, so a getRepeatMode right after reads the new value. A toast appears only
     * when feedbackMessage is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());

                prefsEditor.commit();
            }
        }

        if (feedbackMessage != null && feedbackMessage.length() > 0)
        {
            showToast(feedbackMessage);
        }
    }

    /**
     * Sets the mode on this playlist and reshuffles it when turning shuffle on. The service's
     * playlist then gets the same mode. For SHUFFLE it reuses this playlist's order when the sizes
     * fit and shuffles on its own otherwise. Finally the icon is updated and the mode persisted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean doCopy = false;

                // Reuse this activity's shuffle order when it fits the service playlist
                if (playlist != null && playlist.shuffleOrder != null)
                {
                    // A copied order is used when the service has no items, or when its item count
                    // equals the order's length. With 12 shuffled entries and 12 service items the
                    // order is copied. With 10 service items the service shuffles itself instead.
                    if (servicePlaylist.items == null ||
                            servicePlaylist.items.size() == 0 ||
                            playlist.shuffleOrder.size() == servicePlaylist.items.size())
                    {
                        // A new ArrayList is used, so later reshuffles of either playlist do not
                        // change the other's order.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        doCopy = true;
                    }
                }

                if (!doCopy)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());

                prefsEditor.commit();
            }
        }

        if (feedbackMessage != null && feedbackMessage.length() > 0)
        {
            showToast(feedbackMessage);
        }
    }

    /**
     * SHUFFLE only recolors the indicator with iconColor and keeps its current drawable.
     * SEQUENTIAL and any other value reset the drawable and use tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the saved mode name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException
     * for a stored name that matches no constant. Without a preferences object it falls back to
     * the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for shuffle, with SEQUENTIAL as the default and last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String playlistModeString = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), in the
     * activity-private preferences. The player state name and current index are stored only when a
     * playlist exists. commit writes synchronously.
     */
    private void savePlaylistPosition()
    {
        if (this.layoutManager != null)
        {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
            {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    // Save first visible item position:
                    prefsEditor.putInt(KEY_LIST_INDEX, firstVisibleItemPosition);

                    // Save playlist state:
                    if (playlist != null)
                    {
                        prefsEditor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Reverses onSaveInstanceState. Missing booleans read as false and a missing scroll offset as
     * 0. A saved title is shown again at once.
     */
    private void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastUrl = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            currentTitle = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (currentTitle != null)
            {
                setTrackTitle(currentTitle);
            }

            refreshSpinning = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }
    }

    /**
     * currentTitle changes even when the view cannot be found, so later no_track comparisons still
     * see the latest text.
     */
    private void setTrackTitle(String title)
    {
        currentTitle = title;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * The pause button shows only while playing and while this screen's playlist is the service's.
     * In every other case play shows. Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPauseButton = isPlaying && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both in iconColor. OFF
     * and any other value use the plain drawable in tintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeColors.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Resolves the two colors, then paints the controls with them. iconColor goes to the play,
     * pause, previous and next icons and to the texts. tintColor goes to the shuffle and repeat
     * indicators regardless of their mode, until updateShuffleIcon and updateRepeatIcon run again.
     */
    private void applyThemeColors(int swatchColor)
    {
        // Without a given color, derive the icon color from the toolbar theme
        if (swatchColor == NO_COLOR)
        {
            // The foreground color for the toolbar theme's primary color becomes the icon color.
            // If no toolbar theme resolves, iconColor keeps its previous value.
            int themeResourceId = ThemeColors.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0)
            {
                int primaryResourceId = ThemeColors.getThemePrimaryColor(this, themeResourceId);
                swatchColor = ThemeColors.getForegroundColor(primaryResourceId);
                iconColor = swatchColor;
            }
        } else {
            iconColor = swatchColor;
        }

        // tintColor equals iconColor unless a toolbar theme exists. In that case it is derived
        // from the theme's primary color and iconColor.
        tintColor = iconColor;
        int themeResourceId = ThemeColors.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0)
        {
            int primaryResourceId = ThemeColors.getThemePrimaryColor(this, themeResourceId);
            tintColor = ThemeColors.getTintColor(primaryResourceId, iconColor);
        }

        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(iconColor);
        }
        TextView timeCurrentTextView = findViewById(R.id.time_current);
        if (timeCurrentTextView != null)
        {
            timeCurrentTextView.setTextColor(iconColor);
        }
        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null)
        {
            prevImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null)
        {
            nextImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Set shuffle and repeat mode icons
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalTextView = findViewById(R.id.time_total);
        if (timeTotalTextView != null)
        {
            timeTotalTextView.setTextColor(iconColor);
        }
    }

    /**
     * Applies playback-service broadcasts to the controls. Every broadcast is ignored unless this
     * screen's playlist is the service's, so another screen's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.mivorio.mgynapp.lagureligi.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateAsString = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.STATE");
                // The state extra carries a PlayerState constant name, which valueOf turns back
                // into the enum.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateAsString);
                switch (playerState)
                {
                    // A new track is starting. Its title comes from the service, pause is shown,
                    // any blinking stops, and the position resets to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The bar is found again here because it may still be null, for example
                        // before updateControls has run.
                        if (progressBar == null)
                        {
                            progressBar = findViewById(R.id.seekbar);
                        }

                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared only when it shows something other than no_track,
                        // so a no_track message stays visible.
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateControls picks up the new duration and starts the one-second
                        // progress polling.
                        updateControls();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkerStart();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so per-row playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.mgynapp.lagureligi.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while the bar is null. A missing extra reads as 0.
                if (progressBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.mgynapp.lagureligi.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.mgynapp.lagureligi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped is blanked if the title currently shows a real track, matching what
                // the Stopped state does.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    {
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.mgynapp.lagureligi.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.mgynapp.lagureligi.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.mgynapp.lagureligi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.mgynapp.lagureligi.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlist-manager results. Loaded or expanded playlists replace this screen's
     * playlist, keep the user's saved shuffle and repeat modes, and are handed to the service. A
     * failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced. It is true when the service has no
                // playlist or is on the old one, and in that case the new playlist is pushed to
                // the service again below.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes come from preferences, so a loaded file cannot override the user's current
                // choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio278561_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The transfer runs before the adapter refresh, so the index it fixes is
                    // already in place when the rows are drawn.
                    transferPlaylistToService(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved straight back through the manager, with the
                    // modes it has just been given.
                    savePlaylist();
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            blinkerStart();
                        }
                    }
                }
            }
            else if ("com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy exists, so the playlist is rebuilt from the track resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as a load, except nothing is saved here (the expand request already asks
                // the manager to save) and the controls are not refreshed. The spinner is hidden
                // even when no playlist came back.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio278561_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaylistToService(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshSpinner();
            }
            else if ("com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra carries a PlaylistStatus constant name. Only an expansion
                    // error hides the spinner, and load or save errors change nothing on screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void transferPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.refreshState();
                Playlist ownPlaylist = playlist;
                boolean isEqual = true;
                // Both callers have already stored the new playlist in the field. A different
                // reference counts as equal only if all ten listed fields are equal by
                // ObjectUtils.equal.
                if (ownPlaylist != currentPlaylist)
                {
                    // Here we want to compare contents, not references
                    if (ownPlaylist != null)
                    {
                        if (!ObjectUtils.equal(currentPlaylist.name, ownPlaylist.name)
                                || !ObjectUtils.equal(currentPlaylist.playlistId, ownPlaylist.playlistId)
                                || !ObjectUtils.equal(currentPlaylist.source, ownPlaylist.source)
                                || !ObjectUtils.equal(currentPlaylist.folder, ownPlaylist.folder)
                                || !ObjectUtils.equal(currentPlaylist.shuffleMode, ownPlaylist.shuffleMode)
                                || !ObjectUtils.equal(currentPlaylist.sortOrder, ownPlaylist.sortOrder)
                                || !ObjectUtils.equal(currentPlaylist.repeatMode, ownPlaylist.repeatMode)
                                || !ObjectUtils.equal(currentPlaylist.position, ownPlaylist.position)
                                || !ObjectUtils.equal(currentPlaylist.items, ownPlaylist.items)
                                || !ObjectUtils.equal(currentPlaylist.shuffleOrder, ownPlaylist.shuffleOrder))
                        {
                            isEqual = false;
                        }
                    }
                    else
                    {
                        isEqual = false;
                    }
                }

                if (!isEqual)
                {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept when the item at that index in the new list
                    // isSame as the service's current item. Otherwise the item is searched for.
                    int newTrack = currentPlaylist.getCurrentIndex();
                    // The current index is re-derived when the service's own index is unset (-1)
                    // or, in the new list, no longer points at the item actually playing.
                    if (newTrack == -1 || !AudioItem.isSame(newPlaylist.getItem(newTrack), audioService.getCurrentItem()))
                    {
                        // Find the track the service is on in the new list, if possible
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        // The search first looks for an equal item. Failing that, it looks for a
                        // case-insensitive URL match. For example, if the service plays "Song.mp3"
                        // at index 3 and the new list holds "song.mp3" at index 5, the new index
                        // becomes 5. If neither search finds it, the index stays -1.
                        newTrack = -1;
                        if (nowPlaying != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (nowPlaying.equals(newPlaylist.items.get(i)))
                                    {
                                        newTrack = i;
                                        break;
                                    }
                                }
                            }

                            if (newTrack == -1)
                            {
                                String oldUrl = nowPlaying.url;
                                if (newPlaylist.items != null && oldUrl != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (oldUrl.equalsIgnoreCase(newPlaylist.items.get(i).url))
                                        {
                                            newTrack = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1, or one beyond the list, leaves the new playlist's own
                    // current index untouched.
                    if (newPlaylist.isValidIndex(newTrack))
                    {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }

                // The new playlist takes the service's live player state whenever the service
                // already had a playlist.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * With a refresh item present, expanding its action view shows the spinner at once. Without
     * one, the request waits in refreshSpinning until onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Background pass over the playlist that reconciles cache entries with the files on storage
     * and, when a service is bound, with the current playback state. It returns whether anything
     * changed, and only then are the rows redrawn. The loop checks isCancelled before each item,
     * so onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio278561 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Files count as readable when storage is mounted or mounted read-only. Otherwise
                // every file check below fails and entries are downgraded.
                boolean allowExternal = Environment.MEDIA_MOUNTED.equals(state);
                allowExternal = allowExternal || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingNow = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    // When this playlist is not the service's, a placeholder item is compared
                    // instead of a real current item.
                    if (playingNow) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            // An item matches the playing one when both URLs are non-null and
                            // their normalized forms are equal ignoring case.
                            boolean same = (playingItem != null && item.url != null && playingItem.url != null)
                                    && AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(playingItem.url));
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An available entry whose file is missing, or unreadable because
                                // storage is absent, loses its keep mark.
                                if (cacheItem.available) {
                                    boolean found = allowExternal;
                                    if (found) {
                                        found = false;
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        activity.cacheService.setKeep(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = allowExternal;
                                    if (found) {
                                        found = false;
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (found) {
                                        activity.cacheService.setKeep(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingNow || !same) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's entry is set to STREAMING, PLAYING or PAUSED to
                            // match the service. A stopped service leaves it as is.
                            if (playingNow && same) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run. No play states are
                    // touched and no downloads are started.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.available) {
                                    boolean found = allowExternal;
                                    if (found) {
                                        found = false;
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        activity.cacheService.setKeep(url, false);
                                        changed = true;
                                    } else {
                                        // An available entry whose file exists needs nothing, so
                                        // the loop moves on to the next item.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = allowExternal;
                                    if (found) {
                                        found = false;
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (found) {
                                        activity.cacheService.setKeep(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is a Boolean. Rows are redrawn only when something changed and
            // the task was not cancelled.
            if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the playlist position, and
     * onContextItemSelected decodes both. Track info (group 6) needs a real item. The ringtone
     * entry also needs phone hardware, and each entry needs its feature switch.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks the submenu entry that matches each saved mode before the menu opens. For example,
     * ONE_TRACK checks repeat_mode_single and any other value except ALL_TRACKS checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null)
            {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(menuItemId);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu repeatModeSubMenu = repeatMode.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode playlistMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (playlistMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }
                MenuItem repeatItem = repeatModeSubMenu.findItem(menuItemId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned as an action with its icon or removed, depending on
     * shareMenuVisible. The refresh item is kept only when refreshNeeded is true, and a spinner
     * requested earlier starts now. Otherwise refreshItem is set to null so later spinner requests
     * are only recorded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds the two managed dialogs. onCreateDialog only creates them, and onPrepareDialog fills
     * them or starts the lookup each time one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running task and clears the pending item, so a late result
                // from that task is not shown.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // If the user cancels then end this task and don't show the track info.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            case DIALOG_TRACK_INFO:
                // A fresh view is inflated for each dialog built, and trackInfoView points at the
                // newest one, which onPrepareDialog and onSaveInstanceState read.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills the sections. For
     * the progress dialog it starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title shows the track_has_no_title text instead.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                    // The artist, album, year, status and description sections below all follow
                    // one rule: a non-empty value shows the heading, divider and text, and an
                    // empty or null value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The restored scroll is applied in a posted runnable, after the new
                            // text has been laid out.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Picks the lookup for the item. A live stream queries its status only when the URL
            // differs from lastUrl, and otherwise shows empty metadata at once. An asset reads its
            // own file descriptor. Anything else uses a remote lookup. Every path ends in
            // showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream())
                    {
                        if (hasNewUrl(item.url))
                        {
                            pendingItem = item;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                            {
                                @Override
                                public void onResult(TrackMetadata result)
                                {
                                    showTrackInfo(item, result);
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(callback);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onResult(TrackMetadata result)
                            {
                                showTrackInfo(item, result);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            pendingTask = assetTask;
                            try
                            {
                                // Assets sit under the playlist folder. Folder "music" and URL
                                // "a.mp3" give "music/a.mp3", and an empty or null folder leaves
                                // the name as is.
                                String assetName = item.url;
                                String prefix = playlist.folder;
                                if (prefix != null && !"".equals(prefix))
                                {
                                    assetName = prefix + "/" + assetName;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = getString(R.string.metadata_status_offline);
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                }
                else
                {
                    // With nothing to look up, the progress dialog is removed in a posted
                    // runnable, after the current showing completes.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * The item id is the playlist position. An id of -1 goes straight to the superclass, and
     * unknown groups also reach it. A known group that breaks without acting still returns true at
     * the end, so the event is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int playlistIndex = menuItem.getItemId();
        if (playlistIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        String title = null;

        switch (menuItem.getGroupId())
        {
            // Groups 1 to 3 follow the same chain. Without write-settings access, the settings
            // page is asked for first. With it, the storage permission is checked and then the
            // sound is set.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkRingtonePermission(REQUEST_CODE_SET_RINGTONE, playlistIndex);
                    } else {
                        checkWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, playlistIndex);
                    }

                    return true;
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkRingtonePermission(REQUEST_CODE_SET_NOTIFICATION, playlistIndex);
                    } else {
                        checkWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, playlistIndex);
                    }

                    return true;
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkRingtonePermission(REQUEST_CODE_SET_ALARM_SOUND, playlistIndex);
                    } else {
                        checkWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, playlistIndex);
                    }

                    return true;
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if (item != null)
                        {
                            // The share text names the long-pressed item. If it comes out empty,
                            // the activity title found through parentIndex is used instead.
                            title = describeNowPlaying(item);
                            if (title.length() == 0)
                            {
                                title = getString(R.string.listening_to, ActivityTitles.getTitle(this, parentIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType(MIME_TYPE_TEXT);

                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6:
                // Only records the item and opens the progress dialog. onPrepareDialog starts the
                // actual lookup.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null)
                    {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(playlistIndex);
                    // Only do this if it can be cached and isn't a live stream
                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play intent and the playlist-load intent stay separate.
                        final int requestCode = RequestCodes.next();
                        Intent serviceIntent = new Intent("com.mivorio.mgynapp.lagureligi.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.TRACK_INDEX", playlistIndex);
                        serviceIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            serviceIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        serviceIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.PLAYLIST_MANAGER_PREFIX", Audio278561_PlaylistManager.getActionPrefix());
                        if (item.title != null && !item.title.isEmpty())
                        {
                            serviceIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.TITLE", item.title);
                        }
                        // The player receives, along with the track, a PendingIntent that asks the
                        // playlist manager to load PLAYLIST_FILENAME.
                        Intent plmLoadIntent =
                                Audio278561_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        serviceIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        plmLoadIntent, 0));
                        PendingIntent intent =
                                PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        if (intent != null)
                        {
                            // Download the file and play it once it is there
                            if (cacheService != null)
                            {
                                // With a bound cache service the download is requested directly.
                                // Otherwise AudioCacheService is started with the same URL and the
                                // autoplay PendingIntent.
                                cacheService.download(item.url, false, true, intent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.mgynapp.lagureligi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY_INTENT", intent);

                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(playlistIndex);
                    // Only do this if it can be cached and isn't a live stream
                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(item.url);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.mgynapp.lagureligi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;

            case 13: // Cancel download
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null)
                    {
                        String url = item.url;
                        if (cacheService.cacheMap != null && url != null && url.length() > 0)
                        {
                            CacheItem.CacheState state = cacheService.cacheMap.getState(url);
                            // A download can be cancelled only while queued or downloading. The
                            // cancel intent carries the URL, the current time and the cache file
                            // in use.
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.mivorio.mgynapp.lagureligi.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;

            case 14:
            case 15: // Play file
                playTrack(playlistIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;

            // Pause and stop act only when the long-pressed row is the current track of the
            // service's playlist. Otherwise the event is still consumed without effect.
            case 16: // Pause file
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(serviceIntent);

                        return true;
                    }
                }
                break;

            case 17: // Stop file
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(serviceIntent);

                        return true;
                    }
                }
                break;

            case 18: // Delete file (as in from cache)
                if (audioService != null && playlist != null)
                {
                    boolean didThis = false;

                    // For the track currently playing, retries are reset and playback is rewound
                    // to 0 before its cached file is deleted. Any other track's file is deleted
                    // directly when the cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
                    {
                        // Stop the playing file
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.deleteFile(playlist.getItemUrl(playlistIndex));
                        }

                        didThis = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.deleteFile(playlist.getItemUrl(playlistIndex));
                        didThis = true;
                    }

                    if (didThis)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }
                break;

            case 19: // Delete downloaded file
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null)
                    {
                        // A bound cache service deletes directly. Otherwise a DELETE intent goes
                        // to AudioCacheService.
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(item.url);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.mivorio.mgynapp.lagureligi.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI", item.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Refresh saves the scroll position before expanding again, so the list can return to it.
     * Repeat choices apply only while a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    { 
        boolean handled = false;

        switch (menuItem.getItemId())
        {
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                String playingTitle = "";

                // While a prepared track exists, the share text is the service's now-playing text,
                // unless that text is empty or no_track, followed by the URL of a remote item.
                // Otherwise the share text describes the playlist's current item.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        playingTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote())
                    {
                        if (playingTitle.length() > 0)
                        {
                            playingTitle += " ";
                        }
                        playingTitle += item.url;
                    }
                } else {
                    if (playlist != null)
                    {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1)
                        {
                            playingTitle = describeNowPlaying(playlist.getCurrentItem());
                        }
                    }
                }

                // With nothing playing and no current item, the share falls back to the activity
                // title.
                if (playingTitle.length() == 0)
                {
                    playingTitle = getString(R.string.listening_to, ActivityTitles.getTitle(this, parentIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(MIME_TYPE_TEXT);

                intent.putExtra(Intent.EXTRA_TEXT, playingTitle);

                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    
                    startService(serviceIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The dialog's live scroll offset is read here and copied into trackInfoScrollY, so it is
     * saved even if the dialog was never scrolled since it was prepared.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(BUNDLE_LAST_BAD_7_HTML, lastUrl);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                int y = scrollView.getScrollY();
                trackInfoScrollY = y;
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, y);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(BUNDLE_STATUS_TEXT, currentTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the controls, locates this class among the parent classes, and restores the saved
     * state. Next it obtains the playlist: a load or static build when the manager is idle, or
     * waiting for its broadcast when the manager is busy. Finally it sets the music volume stream
     * and ad, records the rotation and applies the default colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio278561_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id set inside the inflated layout instead of giving the root a new
            // one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches "package." plus each array entry against the full class name. An entry
        // "Audio278561" matches when the package name equals this class's package. Without a match
        // the index stays -1.
        if (parentIndex == -1)
        {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);

            String activityClass = getClass().getName();
            String prefix = getPackageName() + ".";

            parentIndex = -1;
            for (int i = 0, cnt = activityClasses.length; i < cnt; i++)
            {
                if (activityClass.equals(prefix + activityClasses[i]))
                {
                    parentIndex = i;
                    break;
                }
            }
        }

        // Track info counts as being restored when its dialog was open or a lookup was pending.
        boolean restoringTrackInfo = false;

        restoreState(savedInstanceState);

        if (savedInstanceState != null)
        {
            restoringTrackInfo = showingTrackInfo;
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        reloadPending = false;

        // An idle manager means this screen starts the work itself. A busy manager means a result
        // is already on its way through the receivers registered in onStart.
        if (!Audio278561_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Accept a cached playlist up to a day old unless track info is being restored
                boolean startup = !showingTrackInfo && !restoringTrackInfo;
                // On a normal start a saved playlist up to 86,400,000 ms old is accepted. While
                // restoring track info the maximum age is 0.
                long maxAgeMsecs = (startup ? msecsInCacheInvalidateTime : 0);
                loadPlaylist(maxAgeMsecs);
            }
            else
            {
                // A non-expandable playlist is built right away from the four parallel resource
                // arrays of files, titles, descriptions and types, with the saved modes.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.name = "Audio278561/playlist_763553_495624_278561";
                expander.state = Playlist.Expander.ExpanderState.STATIC;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio278561_track_files),
                        resources.getStringArray(R.array.Audio278561_track_titles),
                        resources.getStringArray(R.array.Audio278561_track_descriptions),
                        resources.getStringArray(R.array.Audio278561_track_types));
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // On recreation the expandable flags come from the bundle. Only a fresh start
            // recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }

            if (Audio278561_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Default colors are applied first. onToolbarSwatchReady applies them again with the
        // theme's primary color.
        applyThemeColors(NO_COLOR);
    }

    /**
     * A real swatch colors the controls bar. The icon colors are always recomputed from
     * primaryColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        // NO_COLOR means no swatch, and the controls bar keeps its background.
        if (swatchColor != NO_COLOR)
        {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
     * row (0 by default). If a service is bound, a pending autoplay or reload runs now: always
     * when the service is stopped, only for a different playlist when it is paused, and never
     * while it plays. The request is consumed in every case.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int scrollPosition = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isEqual = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped())
                {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused())
                {
                    // Only do it if the playlists are NOT the same
                    if (!isEqual)
                    {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                reloadPending = false;
            }
            else if (reloadPending)
            {
                boolean isEqual = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused())
                {
                    // Only do it if the playlists are NOT the same
                    if (!isEqual)
                    {
                        playTrack(0);
                    }
                }
                reloadPending = false;
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The manager gets the name, source, modes and owner through a playlist set with
     * setCurrentPlaylist, and the arrays as resource ids in the intent. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio278561_PlaylistManager.class);

        Playlist.Expander expander = new Playlist.Expander(this);
        expander.name = "Audio278561/playlist_763553_495624_278561";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio278561_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio278561_track_files);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio278561_track_titles);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio278561_track_descriptions);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio278561_track_types);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    /**
     * serviceBinding prevents a second player bind before the first connects. The cache bind is
     * skipped only once it is connected. Receivers are created and registered only if not already
     * present, then the controls are brought up to date.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound)
        {
            if (!serviceBinding)
            {
                serviceBinding = true;

                Intent serviceIntent = new Intent("com.mivorio.mgynapp.lagureligi.audio.action.START", null, this, AudioService.class);

                serviceIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.PLAYER_TYPE", 0);

                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound)
        {
            cacheBinding = true;
            bindService(new Intent("com.mivorio.mgynapp.lagureligi.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.mgynapp.lagureligi.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.mgynapp.lagureligi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.mgynapp.lagureligi.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.mgynapp.lagureligi.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.mgynapp.lagureligi.broadcast.ERROR");

            // Local broadcasts reach these receivers only if the sent intents match the filter's
            // actions and the default category.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio278561.AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.mivorio.mgynapp.lagureligi.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.mivorio.mgynapp.lagureligi.SetRingtoneService.ERROR");

            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio278561.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistServiceFilter = new IntentFilter("com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceFilter.addAction("com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceFilter.addAction("com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceFilter.addAction("com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceFilter.addAction("com.mivorio.mgynapp.lagureligi.Audio278561.PlaylistManager.broadcast.ERROR");

            playlistServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio278561.PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistServiceFilter);
            }
        }

        updateControls();
    }

	/**
	 * Play hands this screen's playlist to the service and starts its current index, or index 0
	 * without a playlist. Pause and stop are forwarded as service actions. Previous and next go to
	 * the service only while it plays this playlist. Otherwise they just move this playlist's
	 * cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                String message = "";
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }

                setRepeatMode(repeatMode, message);
            }
        }
	}

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync and unbinds both services, including binds that have not connected
     * yet. Finally it unregisters the receivers and drops cached views and the spinner, so onStart
     * can set everything up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio278561_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are reset so the next onStart binds again. A bind still waiting for
        // onServiceConnected is undone too.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        progressBar = null;

        hideRefreshSpinner();
    }

    /**
     * The pending metadata task is cancelled so its callback finds no pending item, and the
     * service reference is dropped.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll position and track state are saved whenever the screen leaves the foreground.
        savePlaylistPosition();

        resumedFromRetain = false;
    }

    /**
     * Two modes. While the service plays this screen's playlist, the bar is enabled, its maximum
     * set to the duration, and the title, position and total time taken from the service. Polling
     * starts while playing, and a seek listener is attached. In every other case the bar is
     * disabled, the times show "0:00" and the title no_track.
     */
    private void updateControls()
    {
        progressBar = findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                progressBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    progressBar.setMax(audioService.getDuration());

                    // The service title is taken only when no title view is cached or the current
                    // title is missing or no_track. A title already on screen is kept.
                    if (trackTitleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    String durationString = "0:00";
                    // A duration of -1 shows "0:00".
                    if (duration != -1)
                    {
                        durationString = TimeFormat.format(duration);
                    }
                    setTotalTimeText(durationString);

                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. Setting progress from code also fires this
                        // listener with fromUser false.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // The seek is sent only if this playlist still belongs to the
                                // service, but the time text follows the drag either way.
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * After the settings page, a granted write access continues the stored request through the
     * storage-permission step. A refused access drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                // We returned from the system settings page
                if (canWriteSettings()) {
                    // Resume the request that needed the permission, if there is one.
                    if (pendingRequestFor != -1 && pendingRequestForId != -1)
                    {
                        checkRingtonePermission(pendingRequestFor, pendingRequestForId);
                    }
                } else {
                    pendingRequestFor = -1;
                    pendingRequestForId = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The position comes from the stored pending pair, because the permission result carries only
     * the request code. A denial does nothing. The pair is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestForId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestForId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestForId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Remember to clear this because we have already used it.
        pendingRequestFor = -1;
        pendingRequestForId = -1;
    }

    /**
     * On return to an expandable playlist, an EXPANDED status triggers a new expansion and a SAVED
     * status reloads a copy up to one day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Audio278561_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(msecsInCacheInvalidateTime);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is handing over to a new one for a configuration change.
        // onPause clears the mark.
        resumedFromRetain = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Same array onCreate searches to find parentIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
}
