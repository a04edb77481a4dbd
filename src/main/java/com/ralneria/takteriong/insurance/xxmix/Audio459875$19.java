package com.ralneria.takteriong.insurance.xxmix;

import android.widget.Toast;

final class Audio459875$19 implements Runnable {

    final Audio459875 outer;

    Audio459875$19(final Audio459875 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before showing the failure toast. The activity serves as the Toast
        // context.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
