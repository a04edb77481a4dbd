package com.ralneria.takteriong.insurance.xxmix;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base activity: sets the content view, the toolbar (title, Up to a reachable parent)
 * and hands the toolbar theme's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now: hand it the toolbar theme's primary and accent colours.
        int vibrantColor = -1;
        int accentColor = -1;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themed = ThemeAttrs.wrapTheme(this, toolbarTheme);
            vibrantColor = ThemeAttrs.getColor(themed, R.attr.colorPrimary);
            accentColor = ThemeAttrs.getAccentColor(themed);
        }
        onToolbarSwatchReady(vibrantColor, accentColor);
    }

    /** Sets the activity's layout; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the activities this one may go Up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called when an ad whose loading was put off may be loaded; the base shows no ad. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar theme's primary and accent colours, -1 where there is none. */
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
    }

    /**
     * Ends the screen's menu set-up. {@code addBaseItems} asks for the base's own items; the base
     * has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static class ActivityHelper {

        /**
         * True when a class named by the activity's getParentClassNamesArray is an activity of
         * the app. The navigation style names how Up is shown; it does not change the answer.
         */
        boolean canReachParent(AndromoActivity activity, String navigationStyle) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            PackageManager pm = activity.getPackageManager();
            for (String name : names) {
                try {
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of the app
                }
            }
            return false;
        }
    }
}
