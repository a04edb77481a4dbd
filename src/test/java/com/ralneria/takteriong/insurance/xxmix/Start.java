/*
 * Makes no assertions: it launches the app's launcher activity with two services in the system,
 * waits for the playlist list to show rows, lays the list out, and prints the title, the rows, the
 * now-playing text, the times and the play or pause button state. It fails only if a step throws.
 */
package com.ralneria.takteriong.insurance.xxmix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would: the manifest's launcher activity, with {@link AndroidSystem}
 * running its services. Prints what the screen shows once the playlist has loaded.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launch intent rather than being named here,
        // and that same intent is handed to the activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AndroidSystem system = new AndroidSystem(AudioService.class, AudioCacheService.class);
        Activity screen = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Both checks are needed, because the adapter may still be null when polling starts.
        system.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // An explicit measure and layout at 480 by 800 makes the RecyclerView create child rows;
        // only rows that fit that height are printed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        System.out.println("== " + screen.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A visible row_playing marker puts "> " before the row.
            System.out.println((row.findViewById(R.id.row_playing).getVisibility() == View.VISIBLE ? "> " : "  ")
                    + text(row, R.id.row_title) + "  -  " + text(row, R.id.row_description));
        }
        View controls = screen.findViewById(R.id.music_controls);
        System.out.println("Now playing: " + text(controls, R.id.track_title));
        System.out.println("Time: " + text(controls, R.id.time_current) + " / " + text(controls, R.id.time_total));
        // A visible play button prints "Play"; otherwise "Pause".
        System.out.println("Button: " + (controls.findViewById(R.id.play).getVisibility() == View.VISIBLE
                ? "Play" : "Pause"));
    }

    private static String text(View parent, int id) {
        // The id must name a TextView inside parent; otherwise the cast throws, or the lookup
        // returns null.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
