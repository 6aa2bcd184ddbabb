/*
 * Boots whatever activity the manifest marks as the launcher, as the system would. It then waits
 * until MainActivity reports its update finished, or until 30 seconds pass. Finally it prints the
 * toolbar title and the two text fields of each list row. Nothing is asserted; the output is meant
 * to be read.
 */
package com.misaza.songbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.misaza.songbook.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android starts its launcher activity, lets its download
 * from the song server finish and prints what the main screen shows. Left out of the test run:
 * see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent, so the run follows the manifest instead of
        // naming MainActivity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        // 300 rounds of 100 ms give at most 30 seconds. Idling the main looper each round runs
        // whatever has been posted to the UI thread while waiting.
        for (int i = 0; i < 300 && MainActivity.updateRan != 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null convertView builds a fresh row for each position, whatever the
            // ListView itself has laid out.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.textView1)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.textView2)).getText());
        }
    }
}
