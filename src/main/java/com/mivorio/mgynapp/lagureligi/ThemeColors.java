/*
 * Reads colours and style ids from a context's theme and derives contrasting or muted colours from
 * them with plain channel arithmetic.
 */
package com.mivorio.mgynapp.lagureligi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeColors {
    private ThemeColors() {
    }

    /**
     * The colour that the context's theme gives that attribute, 0 when it gives none.
     */
    static int getAttributeColor(Context context, int attr) {
        // Asking for a single attribute puts its value at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        // Recycled only after the colour is read; the TypedArray must not be used afterwards.
        a.recycle();
        return color;
    }

    /**
     * The style resource that the context's theme names in that attribute, 0 when none.
     */
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true a reference is followed to the final resource; an attribute the
        // theme lacks gives 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colorPrimary of that theme or style.
     */
    static int getThemePrimaryColor(Context context, int themeResourceId) {
        TypedArray a = context.obtainStyledAttributes(themeResourceId, new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * A colour that stays readable on the given one: dark on light colours, light on dark ones.
     */
    static int getForegroundColor(int color) {
        // Weighted channel sum scaled to 0..1: white gives 1.0 and dark text, pure green about
        // 0.587 and dark text, pure blue about 0.114 and light text.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? 0xde000000 : 0xdfffffff;
    }

    /**
     * The icon colour toned down halfway towards the background, for an indicator that is off.
     */
    static int getTintColor(int backgroundColor, int iconColor) {
        // Integer averages per channel, with the icon's alpha: a white icon on black gives 127 in
        // each channel.
        return Color.argb(Color.alpha(iconColor),
                (Color.red(iconColor) + Color.red(backgroundColor)) / 2,
                (Color.green(iconColor) + Color.green(backgroundColor)) / 2,
                (Color.blue(iconColor) + Color.blue(backgroundColor)) / 2);
    }
}
