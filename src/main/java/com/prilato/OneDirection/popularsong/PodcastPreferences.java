/*
 * Reads the chosen player type from the app's default shared preferences.
 */
package com.prilato.OneDirection.popularsong;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // A missing key reads as STREAM; a stored name that matches no PlayerType constant makes
        // valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
