/*
 * Runs as an AsyncTask. doInBackground opens the first URL with MediaMetadataRetriever and builds
 * a TrackInfo from it. onPostExecute then hands that result, or null, to the callback on the main
 * thread.
 */
package com.prilato.OneDirection.popularsong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
final class AudioItemLoadTask extends AsyncTask<String, Void, TrackInfo> implements InfoTaskHolder {

    private final TrackInfoCallback callback;

    AudioItemLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The finally block releases the retriever on every path, success or failure.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After cancel, AsyncTask calls onCancelled instead of this method, so a cancelled task never
     * reaches the callback.
     */
    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
