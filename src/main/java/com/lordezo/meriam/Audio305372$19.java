package com.lordezo.meriam;

import android.widget.Toast;

final class Audio305372$19 implements Runnable {
    final Audio305372 this$0;

    Audio305372$19(Audio305372 audio305372) {
        this.this$0 = audio305372;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
