package com.prilato.billieeilishsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread; the callback runs on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Success means the file is gone afterwards.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        File f = new File(paths[0]);
        return f.delete() || !f.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
