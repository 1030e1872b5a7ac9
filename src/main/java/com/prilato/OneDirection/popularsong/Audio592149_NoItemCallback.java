/*
 * Runnable for a request that has no item; it changes none of the owner's track-info fields and
 * does not open dialog 2.
 */
package com.prilato.OneDirection.popularsong;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info could not be fetched.
 */
final class Audio592149_NoItemCallback implements Runnable {
    final Audio592149 owner;

    Audio592149_NoItemCallback(Audio592149 audio592149) {
        owner = audio592149;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
