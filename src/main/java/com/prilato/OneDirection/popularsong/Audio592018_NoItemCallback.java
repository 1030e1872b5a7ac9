/*
 * Runnable built by newNoItemCallback; it ends the wait by removing dialog 3 and shows a long
 * toast, without touching any info field.
 */
package com.prilato.OneDirection.popularsong;

import android.widget.Toast;

final class Audio592018_NoItemCallback implements Runnable {
	private final Audio592018 audio;

	Audio592018_NoItemCallback(Audio592018 audio) {
		this.audio = audio;
    }

	@Override
	public final void run() {
	    this.audio.removeDialog(3);
	    // Dialog 3 is removed first.
	    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
