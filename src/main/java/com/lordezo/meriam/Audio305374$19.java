package com.lordezo.meriam;

import android.widget.Toast;

final class Audio305374$19 implements Runnable {
	final Audio305374 owner;
	
	Audio305374$19(final Audio305374 a) {
		owner = a;
	}
	@Override
	public final void run() {
		owner.removeDialog(3); // Progress dialog
		// Only the progress dialog is closed here. No track details dialog is opened.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
