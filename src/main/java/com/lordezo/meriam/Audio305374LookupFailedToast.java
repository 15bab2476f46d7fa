/*
 * Closes the owner's track-info progress dialog, then shows a long toast saying track info could
 * not be obtained.
 */
package com.lordezo.meriam;

import android.widget.Toast;

final class Audio305374LookupFailedToast implements Runnable {
	final Audio305374 owner;
	
	Audio305374LookupFailedToast(Audio305374 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(Audio305374.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
