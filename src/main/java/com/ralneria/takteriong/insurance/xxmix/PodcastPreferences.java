package com.ralneria.takteriong.insurance.xxmix;

import android.content.Context;

/** The user's playback preferences. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has one player type. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
