/*
 * Only one way of playing exists, STREAM, which is also the default that PodcastPreferences
 * returns.
 */
package com.prilato.OneDirection.popularsong;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
