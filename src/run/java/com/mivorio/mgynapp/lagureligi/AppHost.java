/*
 * Sets up one app run per instance: the constructor clears process-wide state, registers a media
 * provider and the services' binders, and hooks durations into ShadowMediaPlayer. start opens the
 * screen; settle and advance then drive the main looper and deliver started service intents one at
 * a time, and screen, png and contextItem read or act on the running screen. Services are kept in
 * one map per host, so binds, starts and duration lookups all reach the same instances.
 */
package com.mivorio.mgynapp.lagureligi;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric: it opens the screen from the launcher intent,
 * answers the app's binds with the real services' binders, runs each service intent that the app
 * starts, tells the stand-in MediaPlayer each data source's duration (read from the audio itself),
 * and idles the loopers. The launcher and the tests use it.
 */
public class AppHost {
    /** Duration given to a source with no end, such as a live stream. */
    static final int ENDLESS = Integer.MAX_VALUE;

    public final Application app = RuntimeEnvironment.getApplication();
    public final MediaProvider media;
    /**
     * Set by start; screen, contextItem and png use it and need start to have run first.
     */
    public ActivityController<Audio278561> controller;
    /**
     * One controller per service class, keyed by class name, so service() and deliver() act on the
     * same instance for the whole run.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public AppHost() {
        // A new run, as a new process: no broadcast receivers or playlist left from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio278561_PlaylistManager.setCurrentPlaylist(null);
        // SetRingtoneService writes into a public external directory, so external storage must
        // report mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // RingtoneManager names media rows with the user id in the authority.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The same instance under both authorities, so a row inserted through media is found again
        // through 0@media.
        ShadowContentResolver.registerProviderInternal("0@media", media);
        // Each data source the player is given gets the duration read from its own audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration((String) ReflectionHelpers.getField(source, "dataSource")), 100));
        // A bind names the service by component; the player is the default answer.
        Service player = service(AudioService.class);
        // Every bind to AudioService gets the player's binder, whatever intent is used.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        Intent cache = new Intent("com.mivorio.mgynapp.lagureligi.AudioCache.action.START", null, app, AudioCacheService.class);
        // The cache's binder answers binds made with this intent: its action and the
        // AudioCacheService component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class).onBind(cache));
    }

    /** The platform's media store, as far as RingtoneManager needs it: rows with their MIME type and file. */
    public static class MediaProvider extends ContentProvider {
        final Map<Long, ContentValues> rows = new HashMap<Long, ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from 1: the third insert gets 3. Since nothing is deleted, an id never
            // repeats.
            long id = rows.size() + 1;
            rows.put(id, values);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            // The id is the URI's last segment; an unknown id gives a null type.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        /**
         * delete, query and update act on no rows: they report 0 or return no cursor.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The running instance of that service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            // create() runs the service's onCreate, once per class for this host.
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        // The key is the class's name, so the stored controller holds an instance of cls.
        return (T) controller.get();
    }

    /** Opens the screen as the launcher does, then lets everything it started finish. */
    public Audio278561 start() {
        // The launcher intent for this package, so the screen starts as a user would open it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(Audio278561.class, launch).setup();
        settle();
        return controller.get();
    }

    /** The user picks that row's item of that group in the screen's context menu. */
    public void contextItem(int group, int row) {
        // The row index serves as the menu item's id; the item goes straight to
        // onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        controller.get().onContextItemSelected(item);
    }

    /** Whether the user has let the app modify system settings (Settings.System.canWrite): not on a new install. */
    public void allowWriteSettings(boolean allowed) {
        // Denied is recorded as MODE_ERRORED, allowed as MODE_ALLOWED, for this app's uid and
        // package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Runs every started service intent and idles the loopers until nothing more happens. */
    public void settle() {
        // Counts consecutive passes in which the looper is idle and no service intent waits; ten
        // such passes, each followed by a 20 ms sleep, end the loop and give background threads
        // time to post back. Any delivered intent or busy looper resets the count.
        int quiet = 0;
        while (quiet < 10) {
            shadowOf(Looper.getMainLooper()).idle();
            // Removes the next started intent, so each one is delivered once.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
                quiet = 0;
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
                sleep(20);
            } else {
                quiet = 0;
            }
        }
    }

    /** Lets that much time pass on the main looper's clock, settling as it goes. */
    public void advance(long millis) {
        // Moves in 100 ms steps and rounds up: advance(250) runs steps at 0, 100 and 200, so 300
        // ms pass; zero or less does nothing.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            settle();
        }
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    private void deliver(Intent intent) {
        try {
            // The service class comes from the intent's component, so started intents must name
            // one.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // An IntentService handles its intent on its own thread; here it runs in turn.
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
            } else {
                // Creates the service on its first start, then starts it with the next startId.
                service(cls);
                ((ServiceController<Service>) services.get(cls.getName())).withIntent(intent).startCommand(0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Duration in ms of the audio at that data source: a URL, or the asset that the player is
     * opening (the stand-in names an asset's source by its descriptor only).
     */
    private int duration(String source) {
        try {
            // For an asset the path is rebuilt from the player's playlist folder and current item,
            // e.g. folder sounds and url bell.wav read sounds/bell.wav; the player must already
            // have a current item.
            if (source.startsWith("AssetFileDescriptor")) {
                AudioService player = service(AudioService.class);
                String asset = player.getPlaylist().folder + "/" + player.getCurrentItem().url;
                // Buffered because AudioSystem reads a header from a stream only when the stream
                // supports mark and reset.
                try (InputStream in = new BufferedInputStream(app.getAssets().open(asset))) {
                    return millis(AudioSystem.getAudioFileFormat(in));
                }
            }
            return millis(AudioSystem.getAudioFileFormat(new URL(source)));
        } catch (IOException | UnsupportedAudioFileException e) {
            // Unreadable or unsupported audio gets ENDLESS, like a live stream.
            return ENDLESS;
        }
    }

    private static int millis(AudioFileFormat format) {
        // A format that does not state its frame count is endless too.
        if (format.getFrameLength() == AudioSystem.NOT_SPECIFIED) {
            return ENDLESS;
        }
        // Frames times 1000 over the frame rate, in long arithmetic: 441000 frames at 44100
        // frames/s give 10000 ms.
        return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
    }

    /** What the screen shows, line by line. */
    public String screen() {
        Audio278561 activity = controller.get();
        StringBuilder out = new StringBuilder();
        out.append("title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        int rows = adapter != null ? adapter.getItemCount() : 0;
        for (int i = 0; i < rows; i++) {
            // Each row is bound into a fresh holder instead of reading the RecyclerView's
            // children, so rows outside the visible area are listed too.
            PlaylistAdapter.ViewHolder holder = adapter.createViewHolder(recycler, 0);
            adapter.bindViewHolder(holder, i);
            // Two spaces when no mark is shown; otherwise "||" when paused and "> " for any other
            // state, since only Preparing and Playing show the play mark.
            String mark = holder.state.getVisibility() != View.VISIBLE ? "  " : adapter.playlist.playerState == AudioService.PlayerState.Paused ? "||" : "> ";
            out.append("row ").append(i).append(": ").append(mark).append(' ').append(holder.title.getText()).append('\n');
        }
        out.append("track: ").append(text(activity, R.id.track_title)).append('\n');
        out.append("time: ").append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total)).append('\n');
        out.append("play: ").append(shown(activity, R.id.play)).append(", pause: ").append(shown(activity, R.id.pause))
                .append(", seek bar: ").append(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled").append('\n');
        return out.toString();
    }

    private static String text(Audio278561 activity, int id) {
        TextView view = activity.findViewById(id);
        // INVISIBLE and GONE both read as (hidden).
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    private static String shown(Audio278561 activity, int id) {
        // Anything not VISIBLE, INVISIBLE included, reads as gone.
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "gone";
    }

    /** Writes a PNG of the screen. */
    public void png(File file) throws IOException {
        View root = controller.get().getWindow().getDecorView();
        // At least 1x1, since a bitmap cannot have a zero side, e.g. before the window is laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
