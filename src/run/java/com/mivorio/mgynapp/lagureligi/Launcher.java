/*
 * Drives the app's main screen from the command line in a single Robolectric test. An AppHost is
 * started, and the -Dsteps property is split into colon-separated steps. Each step is dispatched
 * to the activity, its shadow or the host. After every step the host is settled and the run prints
 * the step with any toast, a shared text, the three default sounds, an open dialog's texts and the
 * screen dump, so the output records state step by step. The static helpers map step words to view
 * and menu ids and gather a dialog's visible texts. A PNG of the final screen is written last.
 */
package com.mivorio.mgynapp.lagureligi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the host here: opens Audio278561, then does the steps given
 * in -Dsteps (space-separated), printing the screen after each and writing
 * target/screen.png at the end. Steps: tap:ROW, click:play|pause|prev|next|shuffle|repeat,
 * menu:refresh|share|stop|shuffle_on|shuffle_off|repeat_off|repeat_one|repeat_all,
 * context:GROUP:ROW (the screen's context-menu handler for that group and row), dialog:ok|cancel,
 * allow (grant the settings and storage permissions), seek:MS, wait:MS, restart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        // Write-settings access starts out denied and stays so until an allow step grants it.
        host.allowWriteSettings(false);
        host.start();
        System.out.println("== start\n" + host.screen());
        // A missing or blank property yields no steps, so only the start screen and the PNG are
        // produced.
        String steps = System.getProperty("steps", "").trim();
        // An empty string is special-cased because "".split gives one empty step, which the switch
        // would reject as unknown. Otherwise any run of whitespace separates steps.
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+")) {
            // For example, context:12:2 gives part = {context, 12, 2}. A missing argument throws
            // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
            String[] part = step.split(":");
            // The activity is fetched from the controller at every step, so steps after a restart
            // act on what the new host.start() produced.
            Audio278561 activity = host.controller.get();
            switch (part[0]) {
                case "tap":
                    // Calls the screen's row handler directly with the row index, rather than
                    // touching the list view.
                    activity.onItemClick(Integer.parseInt(part[1]));
                    break;
                case "click":
                    activity.findViewById(viewId(part[1])).performClick();
                    break;
                case "menu":
                    // The shadow looks the id up in the activity's options menu and selects that
                    // item.
                    shadowOf(activity).clickMenuItem(menuId(part[1]));
                    break;
                case "context":
                    host.contextItem(Integer.parseInt(part[1]), Integer.parseInt(part[2]));
                    break;
                case "seek":
                    SeekBar seekBar = activity.findViewById(R.id.seekbar);
                    // Calls the bar's listener as if the user dragged it to MS, with fromUser
                    // true; the bar's own progress is not changed.
                    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, Integer.parseInt(part[1]), true);
                    break;
                case "allow":
                    // The user allows this app to modify system settings and use storage, on the
                    // settings page that the screen opened, if it did.
                    host.allowWriteSettings(true);
                    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Taking the next for-result start consumes it. A RESULT_OK goes back only
                    // when such an activity was started, as the settings page is, so the screen
                    // gets its result callback.
                    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
                    if (settings != null) {
                        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
                    }
                    break;
                // OK clicks the positive button and any other word clicks the negative one. The
                // latest dialog must be an AlertDialog or the cast throws.
                case "dialog":
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton("ok".equals(part[1]) ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
                    break;
                case "wait":
                    // Moves the host's clock on by MS milliseconds so timed work and playback
                    // progress.
                    host.advance(Long.parseLong(part[1]));
                    break;
                case "restart":
                    // Runs the activity down through pause, stop and destroy, settles the
                    // teardown, then starts the screen again.
                    host.controller.pause().stop().destroy();
                    host.settle();
                    host.start();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step: " + step);
            }
            // Settling after every step lets posted work finish before anything is printed.
            host.settle();
            // The toast is printed next to the step that raised it. It is then reset so the next
            // step reports only its own.
            System.out.println("== " + step + (ShadowToast.getTextOfLatestToast() != null ? "  (toast: " + ShadowToast.getTextOfLatestToast() + ")" : ""));
            ShadowToast.reset();
            // getNextStartedActivity consumes the intent. Only a send intent is printed, and any
            // other started activity is silently dropped.
            Intent sent = shadowOf(host.app).getNextStartedActivity();
            if (sent != null && Intent.ACTION_SEND.equals(sent.getAction())) {
                System.out.println("shared: " + sent.getStringExtra(Intent.EXTRA_TEXT));
            }
            // A set default sound is a content URI whose id keys a row in the host's media store.
            // That row's DATA path is printed, so a step that sets a sound shows which file it
            // chose.
            int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
            String[] names = {"ringtone", "notification sound", "alarm sound"};
            for (int i = 0; i < types.length; i++) {
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
                if (sound != null) {
                    System.out.println(names[i] + ": " + host.media.rows.get(ContentUris.parseId(sound)).get(MediaStore.MediaColumns.DATA));
                }
            }
            // Only a dialog that is still showing is printed, with its texts gathered from the
            // window's view tree.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()).trim());
            }
            System.out.println(host.screen());
        }
        // The path is relative to the working directory of the run.
        File png = new File("target/screen.png");
        host.png(png);
        System.out.println("screen written to " + png.getAbsolutePath());
    }

    /** The shown text views' texts, one a line. */
    private static String texts(View view) {
        // A hidden view hides its whole subtree, so nothing below it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView, buttons included, gives its text plus a newline and ends the walk there.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        // Groups are walked depth-first in child order. Views that are neither text nor group add
        // nothing.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * Maps a click step's word to a view id. Shuffle and repeat are the indicator icons, not the
     * menu items of the same names.
     */
    private static int viewId(String name) {
        switch (name) {
            case "play": return R.id.play;
            case "pause": return R.id.pause;
            case "prev": return R.id.prev;
            case "next": return R.id.next;
            case "shuffle": return R.id.indicator_shuffle;
            case "repeat": return R.id.indicator_repeat;
            default: throw new IllegalArgumentException("Unknown control: " + name);
        }
    }

    /**
     * Maps a menu step's word to an options item id, with repeat_one naming the single-repeat
     * item. An unknown word throws, so a misspelt step stops the run.
     */
    private static int menuId(String name) {
        switch (name) {
            case "refresh": return R.id.refresh;
            case "share": return R.id.share;
            case "stop": return R.id.stop;
            case "shuffle_on": return R.id.shuffle_mode_on;
            case "shuffle_off": return R.id.shuffle_mode_off;
            case "repeat_off": return R.id.repeat_mode_off;
            case "repeat_one": return R.id.repeat_mode_single;
            case "repeat_all": return R.id.repeat_mode_all;
            default: throw new IllegalArgumentException("Unknown menu item: " + name);
        }
    }
}
