/*
 * Both checks read the external storage state at call time, so the answer can change between
 * calls; isDownloadAllowed adds no condition of its own.
 */
package com.mivorio.mgynapp.lagureligi;

import android.os.Environment;

/**
 * Whether the audio cache may be used: its folder is on external storage, so it needs that
 * storage mounted for writing.
 */
final class CachePolicy {
    private CachePolicy() {
    }

    static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isDownloadAllowed() {
        return isAllowed();
    }
}
