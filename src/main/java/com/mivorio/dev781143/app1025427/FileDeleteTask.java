/*
 * Deletes each given path on a background thread, then passes one flag to the listener on the main
 * thread. The flag is true only when every delete succeeded, and it is also true when no paths are
 * given.
 */
package com.mivorio.dev781143.app1025427;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports, back on the main thread, whether all were
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // "&=" does not short-circuit, so a failed delete never stops the later paths from
            // being tried. With paths a, b and c where b fails, c is still attempted and the
            // result is false.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onDeleteResult(result);
        }
    }
}
