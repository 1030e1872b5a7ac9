/*
 * Reads an asset track's metadata off the main thread and hands a TrackInfo, or null, to the
 * callback in onPostExecute on the main thread.
 */
package com.prilato.OneDirection.popularsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
final class AssetLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements InfoTaskHolder {

    private final TrackInfoCallback callback;

    AssetLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; its start offset and length select the track's
            // bytes within the file the descriptor opens.
            retriever.setDataSource(params[0].getFileDescriptor(), params[0].getStartOffset(), params[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                params[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
