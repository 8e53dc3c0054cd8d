/*
 * Reads the chosen stream type from a private SharedPreferences file, where it is kept under its
 * enum name.
 */
package com.mivorio.mgynapp.lagureligi;

import android.content.Context;
import android.content.SharedPreferences;

final class PodcastPreferences {
    private static final String PREFS_NAME = "com.mivorio.mgynapp.lagureligi.PodcastPreferences";
    private static final String STREAM_TYPE = "STREAM_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored stream type, STREAM when none is stored.
     */
    static StreamType getStreamType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A stored name that matches no StreamType constant makes valueOf throw
        // IllegalArgumentException.
        return StreamType.valueOf(prefs.getString(STREAM_TYPE, StreamType.STREAM.name()));
    }
}
