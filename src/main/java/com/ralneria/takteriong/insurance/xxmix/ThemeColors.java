package com.ralneria.takteriong.insurance.xxmix;

import android.content.Context;

/** The app's colour themes; it has one, AppTheme, at index 0. */
final class ThemeColors {

    private ThemeColors() {
    }

    static int getThemeIndex(Context context) {
        return 0;
    }

    /** The app's name as the theme at that index shows it: the one theme shows the app name. */
    static String getAppName(Context context, int themeIndex) {
        return context.getString(R.string.app_name);
    }
}
