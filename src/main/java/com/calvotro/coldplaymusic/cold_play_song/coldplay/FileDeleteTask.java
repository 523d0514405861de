/*
 * Runs file deletions on AsyncTask's background thread and reports one combined result on the UI
 * thread through DeleteCallback.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and tells the callback, on the UI thread, whether all were
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting after a failure. A missing file counts as
            // not deleted, so [a, missing] reports false, and no paths at all reports true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onCompleted(deleted);
    }

    public interface DeleteCallback
    {
        void onCompleted(boolean deleted);
    }
}
