/*
 * Base screen that lets subclasses choose the layout, whether a toolbar and Up arrow appear, and
 * what to do with the toolbar's colours. onCreate sets the layout, installs the toolbar and
 * schedules onDelayedAdLoad one second later. onPostCreate reads the toolbar theme and passes its
 * colours to onToolbarSwatchReady, and onDestroy cancels the pending ad call. ThemeChecker answers
 * whether a screen's theme name contains a word.
 */
package com.mivorio.mgynapp.lagureligi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The app's screens: a layout set by the subclass, an optional Toolbar as the support action bar
 * with the Up arrow, the toolbar's colours handed to the subclass, and a delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * No swatch colour.
     */
    protected static final int NO_COLOR = 0xffffffff;
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Built on the main thread during construction, so delayedAdLoad runs there.
     */
    private final Handler delayHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's theme name holds a given word.
     */
    public static class ThemeChecker {
        /**
         * Uses the activity's own manifest theme when there is one, otherwise the application's.
         * With neither it returns false. An entry named "AppTheme.Dark" matches the word "DARK",
         * because both sides are lower-cased.
         */
        public boolean isTheme(Context context, String word) {
            int theme = 0;
            if (context instanceof android.app.Activity) {
                android.app.Activity activity = (android.app.Activity) context;
                try {
                    theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // An activity missing from the package info falls back to the application
                    // theme below.
                    theme = 0;
                }
            }
            if (theme == 0) {
                theme = context.getApplicationInfo().theme;
            }
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase(Locale.US)
                    .contains(word.toLowerCase(Locale.US));
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Called once the toolbar is set up, with its colour (NO_COLOR for none) and the colour that
     * stays readable on it.
     */
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, because findViewById searches the layout set here.
        setContentView();
        if (isToolbarEnabled()) {
            // When isToolbarEnabled is true, the layout must contain a view with id toolbar.
            setSupportActionBar(findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            // The Up arrow is shown only for screens whose parent is reachable, and
            // onOptionsItemSelected handles its tap only in that case.
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // Delayed so the ad load does not compete with the screen's first layout; onDestroy
        // removes it if the screen closes first.
        delayHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int swatchColor = NO_COLOR;
            int iconColor = NO_COLOR;
            // A theme id of 0 means the attribute is unset, and both colours stay NO_COLOR.
            int theme = ThemeColors.getThemeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                swatchColor = ThemeColors.getThemePrimaryColor(this, theme);
                // The icon colour is derived from the swatch, so the two always come from one
                // theme.
                iconColor = ThemeColors.getForegroundColor(swatchColor);
            }
            onToolbarSwatchReady(swatchColor, iconColor);
        }
    }

    @Override
    protected void onDestroy() {
        delayHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        // Falls back to the window title when no support action bar was installed.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * The inflater and showCommonItems are not used here; only the base menu handling runs.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up closes this screen, which returns to whatever is below it in the back stack
            // instead of starting a parent screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
