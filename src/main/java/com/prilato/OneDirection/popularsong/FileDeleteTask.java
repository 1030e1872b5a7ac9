/*
 * Deletes one file off the main thread with an AsyncTask and reports the boolean outcome to a
 * callback on the main thread.
 */
package com.prilato.OneDirection.popularsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and tells the callback on the main thread
 * whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; File.delete returns false when nothing was removed, for
        // example when the file was already gone.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // onPostExecute runs on the main thread, so the callback may touch views.
        callback.onFileDeleted(success);
    }
}
