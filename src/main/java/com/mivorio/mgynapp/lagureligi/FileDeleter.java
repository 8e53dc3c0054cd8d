/*
 * Deletes one file on a background thread and hands the boolean result to an optional listener on
 * the main thread; only the first path passed to execute is used.
 */
package com.mivorio.mgynapp.lagureligi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports the outcome on the main
 * thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onResult(boolean deleted);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False both when no file existed and when the removal failed, so the listener cannot tell
        // these apart.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onResult(deleted);
        }
    }
}
