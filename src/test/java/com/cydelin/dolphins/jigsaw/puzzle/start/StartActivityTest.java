/*
 * Tests the splash screen StartActivity. A first start shows a consent dialog that cannot be
 * cancelled, and its answer is stored as "npa" in UIApplication.prefs: "0" for yes, "1" for no.
 * After splashDuration of looper time the splash starts LatestAppsActivity and finishes; with a
 * stored answer no dialog appears. Back pressed during the splash, or before the consent answer
 * has come, stops that launch.
 */
package com.cydelin.dolphins.jigsaw.puzzle.start;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;

import com.cydelin.dolphins.jigsaw.puzzle.LatestAppsActivity;
import com.cydelin.dolphins.jigsaw.puzzle.R;
import com.cydelin.dolphins.jigsaw.puzzle.UIApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void firstStartAsksForConsentAndYesGoesOnToLatestApps() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, so only its buttons dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.consentYes).performClick();
        assertEquals("0", UIApplication.prefs.getString("npa", null));

        // LatestAppsActivity is started only once splashDuration of looper time has passed, and
        // the splash finishes with it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(activity.getResources().getInteger(R.integer.splashDuration)));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LatestAppsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consentBranches() {
        // No stores "1"; the answer is kept, so the next start shows no dialog and goes on.
        Robolectric.buildActivity(StartActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.consentNo).performClick();
        assertEquals("1", UIApplication.prefs.getString("npa", null));

        // Clearing the dialog record lets the null check prove that the second start shows no
        // dialog.
        ShadowDialog.reset();
        StartActivity later = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(later.getResources().getInteger(R.integer.splashDuration)));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(LatestAppsActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());

        // Back during the splash: nothing opens afterwards.
        shadowOf(later.getApplication()).clearNextStartedActivities();
        StartActivity leaving = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        leaving.onBackPressed();
        // Ten seconds of looper time pass with nothing started.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(leaving).getNextStartedActivity());

        // Back before the consent answer has come: nothing opens when it comes.
        ActivityController<StartActivity> early = Robolectric.buildActivity(StartActivity.class);
        // Posted before setup, the back press runs at the first idle after the activity is
        // created, ahead of any consent answer.
        new Handler(getMainLooper()).post(() -> early.get().onBackPressed());
        early.setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(early.get()).getNextStartedActivity());
    }
}
