/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.lordezo.meriam;

import android.widget.Toast;

final class Audio305372LookupFailedToast implements Runnable {
    final Audio305372 owner;

    Audio305372LookupFailedToast(Audio305372 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
