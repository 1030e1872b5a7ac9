package com.prilato.OneDirection.popularsong;

import android.widget.Toast;

final class Audio592018$19 implements Runnable {
	private final Audio592018 audio;

	Audio592018$19(Audio592018 Audio592018) {
		this.audio = Audio592018;
    }

	@Override
	public final void run() {
	    this.audio.removeDialog(3);
	    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
	    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
