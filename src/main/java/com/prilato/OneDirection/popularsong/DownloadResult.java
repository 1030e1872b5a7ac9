/*
 * Holds the values parsed from a live stream's status page, with one shared empty result for when
 * there are none.
 */
package com.prilato.OneDirection.popularsong;

/**
 * A live stream's status, as its status page gives it.
 */
final class DownloadResult {

    /**
     * All none() results are this one object, so changing its fields would change every one of
     * them.
     */
    private static final DownloadResult NONE = new DownloadResult();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int totalListeners;
    int bitrate;
    String title = "";

    /**
     * The result that stands for no stream details.
     */
    static DownloadResult none() {
        return NONE;
    }

    /**
     * The stream's current song title.
     */
    String getDescription() {
        return title;
    }
}
