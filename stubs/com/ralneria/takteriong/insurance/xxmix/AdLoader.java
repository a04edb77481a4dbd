// Stands in for the ad service, which is not part of this build: it shows no ad.
package com.ralneria.takteriong.insurance.xxmix;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdLoader {

    private AdLoader() {
    }

    /** Would load a banner ad into the layout; shows none. */
    static void loadBannerAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would reset the ad state; there is none. */
    static void reset() {
    }
}
