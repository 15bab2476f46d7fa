package com.lordezo.meriam;

import android.widget.Toast;

final class Audio302835$19 implements Runnable {
	final Audio302835 owner;
	Audio302835$19(Audio302835 owner) {
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
