package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as Android starts a launcher activity, runs the main
 * looper through the splash time and prints the activity on top and the dialog it shows. Not part
 * of the test run: README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity the manifest marks as the launcher, as a home screen starts it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs the looper for the splash duration so the splash can start its next activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(context.getResources().getInteger(R.integer.splashDuration)));

        Intent next = shadowOf(activity).getNextStartedActivity();
        // When nothing was started, the launched activity is still on top.
        System.out.println("Activity on top: " + (next != null ? next.getComponent().getClassName() : activity.getClass().getName()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed is not printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Prints visible texts depth first, children in order; hidden and gone views are skipped.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
