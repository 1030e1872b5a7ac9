/*
 * Nothing is sent or kept; each event becomes one debug-log line tagged Analytics.
 */
package com.prilato.OneDirection.popularsong;

import android.util.Log;

/**
 * Stand-in for the analytics service: the screens track an event by category, action and label.
 * The event is only written to the log.
 */
final class Analytics {

    private Analytics() {
    }

    static void track(String category, String action, String label) {
        Log.d("Analytics", category + " / " + action + " / " + label);
    }
}
