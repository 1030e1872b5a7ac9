/*
 * Fetches a stream's status page in the background and parses it into a DownloadResult.
 * doInBackground keeps the URI and any failure code in fields. onPostExecute reads them on the
 * main thread and either reports onDownloadError and then onDownloaded with null, or onDownloaded
 * with the result. Screens cancel it through InfoTaskHolder, using AsyncTask.cancel.
 */
package com.prilato.OneDirection.popularsong;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, "<stream>/7.html" in the Shoutcast v1 form: seven
 * comma-separated values (current listeners, stream status, peak, max, unique listeners, bitrate,
 * song title) in the page body.
 */
final class StreamInfoTask extends AsyncTask<String, Void, DownloadResult> implements InfoTaskHolder {

    private final Downloader.DownloadCallback callback;
    private String uri;
    /**
     * Failure code for onDownloadError, set only on the paths where doInBackground returns null.
     */
    private int status;

    StreamInfoTask(Downloader.DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        uri = params[0];
        String page;
        try {
            // The page name is added after exactly one slash, so a stream URI with a trailing
            // slash and one without it give the same path.
            HttpURLConnection connection = (HttpURLConnection)new URL(uri.endsWith("/") ? uri + "7.html" : uri + "/7.html").openConnection();
            try {
                // the server answers with the stream itself unless the client looks like a browser
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                int code = connection.getResponseCode();
                // Any status outside 200 to 299, redirects included, gives code -1.
                if (code < 200 || code >= 300) {
                    status = -1;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Network failures, such as a refused connection or a read error partway through, give
            // code -2.
            status = -2;
            return null;
        }
        // Tags are stripped, and the limit of 7 keeps commas inside the title: for example,
        // <body>3,1,10,100,5,128,Song, Part 2</body> gives seven values, the last being "Song,
        // Part 2".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            DownloadResult result = new DownloadResult();
            // Fewer than seven values throw ArrayIndexOutOfBoundsException and a value that isn't
            // a number throws NumberFormatException; both are caught below and give code -3.
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.online = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.totalListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
            result.title = values[6].trim();
            return result;
        } catch (RuntimeException e) {
            status = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            callback.onDownloadError(uri, status);
        }
        // Called on failure too, with null, after onDownloadError, as the callback's contract
        // states.
        callback.onDownloaded(result);
    }
}
