/*
 * Downloads one URL to a file. It sends an optional Accept header, rejects non-2xx statuses and
 * any listed MIME type, and then streams the body to disk in 8 KiB chunks. A listener, when given,
 * first receives the content length. It then receives cumulative byte counts about every
 * getProgressInterval bytes and once more at the end, and a true return stops the copy. The
 * connection is always disconnected, and a copy that fails or is stopped deletes the file.
 */
package com.prilato.OneDirection.popularsong;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress to a listener that can stop it.
 */
final class UrlDownloader {

    interface ProgressListener {
        void setContentLength(long contentLength);

        // returns true to stop the download
        boolean onProgress(long bytesRead);

        int getProgressInterval();
    }

    private UrlDownloader() {
    }

    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 fails before the file is touched; a 404 throws an
            // IOException whose message starts with "HTTP 404".
            if (status < 200 || status >= 300)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
                // "audio/mpeg", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable MIME type: " + mimeType);
                }
            }
            // HttpURLConnection reports -1 here when the server sends no length.
            if (listener != null)
                listener.setContentLength(connection.getContentLength());
            File parent = file.getParentFile();
            if (parent != null)
                parent.mkdirs();
            boolean stopped = false;
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long lastReport = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    // A report fires once at least one interval has arrived since the last report.
                    // Reads can be shorter than the buffer, so report points need not fall on
                    // exact multiples of the interval.
                    if (listener != null && total - lastReport >= listener.getProgressInterval()) {
                        lastReport = total;
                        if (stopped = listener.onProgress(total))
                            break;
                    }
                }
                // Reports the final total unless that exact count was just reported, so the
                // listener always ends with the full size. A true return here still counts as a
                // stop and deletes the file.
                if (!stopped && listener != null && total != lastReport)
                    stopped = listener.onProgress(total);
            } catch (IOException e) {
                // A failed read or write removes the partial file before rethrowing.
                file.delete();
                throw e;
            }
            // a stopped download leaves no partial file behind
            if (stopped)
                file.delete();
        } finally {
            connection.disconnect();
        }
    }
}
