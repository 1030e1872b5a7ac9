/*
 * Runnable built by newNoItemCallback for a request without an item; no info field changes and
 * dialog 2 is not opened.
 */
package com.prilato.OneDirection.popularsong;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio592129_NoItemCallback implements Runnable {
	final Audio592129 owner;
	Audio592129_NoItemCallback(final Audio592129 owner_) {
		owner = owner_;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
