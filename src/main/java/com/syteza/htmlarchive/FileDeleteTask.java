/*
 * Deletes the given paths on a background thread, then tells an optional listener on the main
 * thread whether every file is gone.
 */
package com.syteza.htmlarchive;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports the outcome on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete still counts as success when the file no longer exists, so a missing
            // path reports true. With no paths, the result is true.
            if (!file.delete() && file.exists())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null)
            listener.onFileDeleted(success);
    }
}
