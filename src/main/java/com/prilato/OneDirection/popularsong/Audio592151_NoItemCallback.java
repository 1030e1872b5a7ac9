/*
 * Ends a track info request that cannot go on: run takes down progress dialog 3 on the screen it
 * was built for and shows the unable-to-get-track-info message for a long time.
 */
package com.prilato.OneDirection.popularsong;

import android.widget.Toast;

final class Audio592151_NoItemCallback
        implements
        Runnable
{
    Audio592151_NoItemCallback(final Audio592151 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed and a long toast is shown. No track fields change.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * The screen that owns dialog 3 and serves as the toast's context.
     */
    final Audio592151 audio;
}
