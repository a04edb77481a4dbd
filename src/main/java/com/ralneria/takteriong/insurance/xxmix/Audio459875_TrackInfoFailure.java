package com.ralneria.takteriong.insurance.xxmix;

import android.widget.Toast;

final class Audio459875_TrackInfoFailure implements Runnable {

    final Audio459875 outer;

    Audio459875_TrackInfoFailure(final Audio459875 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // Dismisses the progress dialog before showing the failure toast. The activity serves as
        // the Toast context.
        outer.removeDialog(Audio459875.GET_TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
