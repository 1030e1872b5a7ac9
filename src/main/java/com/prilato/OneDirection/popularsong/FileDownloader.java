/*
 * Downloads files one request at a time on the worker thread of an IntentService and reports each
 * step through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR. Each
 * broadcast carries the request's extras plus the source URI. onHandleIntent reads the request
 * extras, and downloadFile holds a Wi-Fi lock while UrlDownloader writes the file. A
 * DownloadProgressListener turns progress callbacks into broadcasts. Cancel requests are handled
 * at once in onStartCommand on the main thread, which sets the volatile cancel flags that the
 * worker reads.
 */
package com.prilato.OneDirection.popularsong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;
    /**
     * Holds the listener of the current download and is replaced for each download. onStartCommand
     * and onDestroy set its flag from another thread, hence volatile.
     */
    volatile DownloadProgressListener progressListener;
    /**
     * This flag decides whether onHandleIntent sends CANCELLED after downloadFile returns. The
     * listener's own flag is the one the downloader sees through onProgress.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the latest request read by onHandleIntent; onStartCommand matches
     * cancel requests against them, and they keep their values after that download ends.
     */
    private volatile String currentUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    // download a file and return the file if successful, null otherwise
    private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        // A null result means nothing was downloaded; for a null uri or path no broadcast is sent
        // here.
        File file = null;

        if (uri == null || path == null)
            return file;

        file = new File(path);
        // A directory target gets a file name guessed from the URI, e.g. a URL ending in song.mp3
        // is saved as song.mp3 inside it.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(uri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, fileName);
        }

        // With overwrite off, an existing file is returned untouched, with no Wi-Fi lock and no
        // DOWNLOADING broadcast, and onHandleIntent then reports it as DOWNLOADED.
        if (!overwrite && file.exists())
            return file;

        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try
        {
            if (wifiLock != null)
            {
                // Not reference counted, so the single release in the finally block frees the lock
                // however many times acquire ran.
                wifiLock.setReferenceCounted(false);
                try
                {
                    // If acquire throws, the error is only printed and the download goes on
                    // without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e)
                {
                    e.printStackTrace();
                }
            }

            String toPath = file.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(FileDownloader.class.getName() + ".broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers get the caller's extras back so they can match a broadcast to its request.
            // FROM_URI and TO_PATH are put afterwards, so they replace caller extras with the same
            // keys.
            if (intent != null)
                downloadingIntent.putExtras(intent.getExtras());
            downloadingIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", uri);
            downloadingIntent.putExtra("com.prilato.OneDirection.popularsong.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(downloadingIntent);

            // Published through the volatile field before the transfer starts, so a cancel
            // arriving in onStartCommand reaches this download.
            progressListener = new DownloadProgressListener(uri, new Intent(intent));
            UrlDownloader.download(uri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException becomes an ERROR broadcast with its message and a null return; other
            // exceptions are not caught here.
            sendErrorBroadcast(uri, e.getMessage(), intent);
        }
        finally
        {
            if (wifiLock != null && wifiLock.isHeld())
            {
                wifiLock.release();
            }
        }
        return null;
    }

    private void sendCancelledBroadcast(String uri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(FileDownloader.class.getName() + ".broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            cancelledIntent.putExtras(intent.getExtras());
        cancelledIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void sendErrorBroadcast(String uri, String errorMsg, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(FileDownloader.class.getName() + ".broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            errorIntent.putExtras(intent.getExtras());
        errorIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", uri);
        errorIntent.putExtra("com.prilato.OneDirection.popularsong.extra.ERROR_MESSAGE", errorMsg);
        broadcastManager.sendBroadcast(errorIntent);
    }

    // relays download progress as broadcasts until cancelled
    final class DownloadProgressListener implements UrlDownloader.ProgressListener {

        /**
         * Set by onStartCommand and onDestroy on other threads, read by onProgress during the
         * download.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private Intent originalIntent;
        private String fromUri;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override
        public final void setContentLength(long contentLength) {
            totalBytes = contentLength;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // No progress broadcast is sent once cancelled, and returning the flag lets the
            // downloader see the cancel at its next progress call.
            if (!cancelled) {
                broadcastProgress(fromUri, bytesRead, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final int getProgressInterval() {
            // E.g. a 100 MB total gives 5 MB; a 10 MB total gives 0.5 MB, so 2 MB wins; a zero or
            // negative length also gives 2 MB.
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024); // 5% of the total or 2 MB, whichever is larger
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
            Intent progressIntent = new Intent();
            progressIntent.setAction(FileDownloader.class.getName() + ".broadcast.PROGRESS");
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                progressIntent.putExtras(intent.getExtras());
            progressIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", fromUri);
            progressIntent.putExtra("com.prilato.OneDirection.popularsong.extra.PROGRESS_BYTES", progressBytes);
            progressIntent.putExtra("com.prilato.OneDirection.popularsong.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(progressIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, since every broadcast method uses it; the
        // service lifecycle calls onCreate first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service stops a running download through both flags, the service's and
        // the listener's.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is queued too, so that the service stops once its queue is empty, but
        // onStartCommand has already handled it.
        if ((FileDownloader.class.getName() + ".action.CANCEL").equals(intent.getAction()))
            return;
        // A cancel ends only the download that was running when it came.
        cancelled = false;
        // Stored in fields, not locals, so onStartCommand can match a cancel against the download
        // in progress. A missing timestamp reads as 0, which turns off the age check.
        currentUri = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.prilato.OneDirection.popularsong.extra.TIMESTAMP", 0);
        String path = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.prilato.OneDirection.popularsong.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is fetched again unless the caller asks
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.prilato.OneDirection.popularsong.extra.OVERWRITE", true);
        // A missing URI or path is reported as ERROR before any lock or network work.
        if (currentUri == null || path == null) {
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(currentUri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancel is checked before the result, so a cancelled download never reports DOWNLOADED,
        // even when a file came back.
        if (cancelled) {
            sendCancelledBroadcast(currentUri, intent);
            return;
        }
        // A null result here means downloadFile already sent ERROR, so nothing more is sent.
        if (downloadedFile != null) {
            String toPath = downloadedFile.getAbsolutePath();

            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(FileDownloader.class.getName() + ".broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", currentUri);
            downloadedIntent.putExtra("com.prilato.OneDirection.popularsong.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(FileDownloader.class.getName() + ".action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI");
                long ts = intent.getLongExtra("com.prilato.OneDirection.popularsong.extra.TIMESTAMP", 0);
                // a cancel request older than the current download is ignored
                boolean timestampValid = !(ts != 0 && timestamp != 0 && ts < timestamp);
                // A null URI cancels whatever is running and an empty one cancels nothing;
                // otherwise the URI must equal currentUri and pass the age check. E.g. a cancel
                // stamped 1500 is ignored while a download stamped 2000 runs, but one stamped 0 is
                // honoured.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampValid)) {
                    // CANCELLED is broadcast at once, before the worker thread notices the flag.
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    sendCancelledBroadcast(currentUri, intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
