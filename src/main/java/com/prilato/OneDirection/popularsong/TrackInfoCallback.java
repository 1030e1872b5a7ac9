/*
 * A one-method interface, so a caller can pass a lambda.
 */
package com.prilato.OneDirection.popularsong;

/**
 * Receives a track's tags; null when they could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
