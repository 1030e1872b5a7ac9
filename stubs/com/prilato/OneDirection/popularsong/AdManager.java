/*
 * Both methods have empty bodies, so every argument is ignored.
 */
package com.prilato.OneDirection.popularsong;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service: the screens show a banner in their ad layout and ask for a reload
 * when they come back. No ads are fetched; the layout is left empty.
 */
final class AdManager {

    private AdManager() {
    }

    static void show(Activity activity, ViewGroup adLayout) {
    }

    static void reload() {
    }
}
