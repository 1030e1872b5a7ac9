/*
 * Holds the callback that a screen gives to a stream-info task to learn how the download ended.
 */
package com.prilato.OneDirection.popularsong;

/**
 * The answer of a download that a screen waits for.
 */
final class Downloader {

    /**
     * The private constructor keeps the class from being instantiated; it only holds the
     * interface.
     */
    private Downloader() {
    }

    interface DownloadCallback {
        /**
         * Called when the download ends; with null when it failed, after onDownloadError.
         */
        void onDownloaded(DownloadResult result);

        /**
         * Called when the download failed, with the URI and a code: -1 the server answered with an
         * error, -2 the server could not be reached, -3 the answer is not in the expected form.
         */
        void onDownloadError(String uri, int code);
    }
}
