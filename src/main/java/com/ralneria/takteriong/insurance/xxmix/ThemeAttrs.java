package com.ralneria.takteriong.insurance.xxmix;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads attributes of a context's theme. */
final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The colour the theme gives the attribute, -1 when it gives none. */
    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    /** The resource the theme gives the attribute, 0 when it gives none. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static int getAccentColor(Context context) {
        return getColor(context, R.attr.colorAccent);
    }

    /** The accent at the theme's disabled alpha: the tint of controls that are off. */
    static int getAccentTintColor(Context context, int accentColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        try {
            return ColorUtils.setAlphaComponent(accentColor, Math.round(255 * a.getFloat(0, 0.5f)));
        } finally {
            a.recycle();
        }
    }

    static Context wrapTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }
}
