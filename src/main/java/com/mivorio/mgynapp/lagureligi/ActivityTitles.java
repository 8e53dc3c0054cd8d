/*
 * Turns an index into the label of one of the app's own activities: activity_000_classes holds
 * class names relative to the package, the package manager resolves that component and loads its
 * label, and any failure gives an empty string.
 */
package com.mivorio.mgynapp.lagureligi;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the activity at that index of activity_000_classes, or "" when there is none.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Example: with three names, index 3 or -1 returns "" before any lookup.
        if (index < 0 || index >= classes.length) {
            return "";
        }
        try {
            ActivityInfo info = context.getPackageManager().getActivityInfo(
                    new android.content.ComponentName(context, context.getPackageName() + "." + classes[index]), 0);
            return info.loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
