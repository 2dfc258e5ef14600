/*
 * Robolectric tests of MainActivity, the pack menu. They cover the pack titles and buttons, the
 * launch of PuzzlesByCategory with the chosen category index, and the sound toggle that writes
 * into UIApplication and plays through its sound pool. They also cover the stored background, the
 * animation callbacks across a recreate, and a rate dialog that depends on a ping to a local HTTP
 * server. Each test builds its own menu, but state passes through UIApplication statics and prefs,
 * so steps inside a test run in a fixed order.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydelin.dolphins.jigsaw.puzzle.utilities.InternetHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.util.concurrent.ThreadPoolExecutor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /**
     * Runs before every test so both category 0 and category 1 hold their previews, the state the
     * menu normally opens into.
     */
    @Before
    public void previewsLoaded() {
        // LatestAppsActivity loads them before the menu opens.
        UIApplication.puzzleCategories.get(0).loadPuzzlePreviewsByCategory();
        UIApplication.puzzleCategories.get(1).loadPuzzlePreviewsByCategory();
    }

    /**
     * setup() takes the activity through create, start and resume, so the returned menu accepts
     * clicks; every call builds a new instance.
     */
    MainActivity openMenu() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void menuShowsBothPacksAndOpensOne() {
        MainActivity menu = openMenu();
        assertEquals("DOLPHINS", ((TextView) menu.findViewById(R.id.txtFreePackTitle)).getText().toString());
        assertEquals("SEA LIFE", ((TextView) menu.findViewById(R.id.txtVideoPackTitle)).getText().toString());
        assertNotNull(menu.btnFreePack1.getBackground());
        assertNotNull(menu.btnVideoPack2.getBackground());

        menu.findViewById(R.id.rlVideoPackHolder).performClick();
        Intent pack = shadowOf(menu).getNextStartedActivity();
        assertEquals(PuzzlesByCategory.class.getName(), pack.getComponent().getClassName());
        assertEquals(1, pack.getIntExtra("selectedCategoryIndex", -1));
        // Once until the menu resumes.
        menu.findViewById(R.id.rlFreePackHolder).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void soundButtonTogglesSoundAndItsImage() {
        MainActivity menu = openMenu();
        UIApplication app = (UIApplication) menu.getApplication();
        // Turning sound off plays no click, while turning it back on plays R.raw.click, so the
        // click is played only while sound is on.
        menu.btnSound.performClick();
        assertFalse(app.soundOn);
        assertEquals(R.drawable.sound_off, shadowOf(menu.btnSound.getDrawable()).getCreatedFromResId());
        assertFalse(shadowOf(app.soundPool).wasResourcePlayed(R.raw.click));

        menu.btnSound.performClick();
        assertTrue(app.soundOn);
        assertEquals(R.drawable.sound_on, shadowOf(menu.btnSound.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(app.soundPool).wasResourcePlayed(R.raw.click));
    }

    @Test
    public void backgroundButtonStepsToTheNextBackgroundForEveryScreen() {
        // One click moves the "background" preference from 0 to 1; a menu built afterwards reads
        // it and paints rlRoot with it, checked through the top-left pixel of its bitmap.
        openMenu().btnChangeBgd.performClick();
        assertEquals(1, UIApplication.prefs.getInt("background", 0));

        RelativeLayout root = openMenu().findViewById(R.id.rlRoot);
        assertEquals(0xFF2E5E3A, ((BitmapDrawable) root.getBackground()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void aRecreatedMenuRunsItsOwnAnimationsAndAGoneOneStopsItsCarousel() {
        // Both static timers are cleared first so the check after the recreate sees a timer made
        // by this controller's activities, not one left from an earlier test.
        MainActivity.animationAlphaTimer = null;
        MainActivity.animationAlphaTimer1 = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs the pending main-looper posts, after which the first menu's animate callback
        // is queued on its handler.
        shadowOf(getMainLooper()).idle();
        MainActivity first = controller.get();
        assertTrue(first.animateLoopHandler.hasCallbacks(first.animateCallback));

        // The recreate destroys the first menu: its callback is gone from the handler, and the
        // static timer now points at the new instance.
        controller.recreate();
        MainActivity menu = controller.get();
        assertFalse(first.animateLoopHandler.hasCallbacks(first.animateCallback));
        assertSame(menu, MainActivity.animationAlphaTimer.activity);
        assertNotNull(menu.btnFreePack2.getAnimation());
        assertNotNull(menu.btnVideoPack2.getAnimation());
    }

    /** Opens the menu twice; the second launch pings and shows the rate dialog when answered. */
    AlertDialog secondLaunchRateDialog(boolean serverAnswers) throws Exception {
        // Port 0 lets the system choose a free port; the "/" context answers every path with 204
        // and no body, since -1 means zero length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // The app's ping goes to this server; when it must not answer, the server is stopped
        // before either menu opens, so nothing listens on that port.
        InternetHelper.pingAddress = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        if (!serverAnswers) {
            server.stop(0);
        }
        try {
            openMenu();
            // The completed-task count is read between the two opens, so the wait ends only once a
            // task finishes after the second launch, the one expected to ping.
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            long done = tasks.getCompletedTaskCount();
            openMenu();
            waitFor(() -> tasks.getCompletedTaskCount() > done);
            // Idling delivers any main-thread result of that task, which is where a dialog would
            // be shown, before the latest dialog is read.
            shadowOf(getMainLooper()).idle();
            return ShadowAlertDialog.getLatestAlertDialog();
        } finally {
            // In the unanswered case the server is stopped a second time here.
            server.stop(0);
        }
    }

    @Test
    public void rateDialogShowsOnlyWhenThePingIsAnsweredAndOkStores100() throws Exception {
        assertNull(secondLaunchRateDialog(false));
        // rateCounter goes back to 0 so the second run counts its launches from the same start as
        // the first.
        UIApplication.editor.putInt("rateCounter", 0).commit();

        AlertDialog rate = secondLaunchRateDialog(true);
        assertTrue(rate.isShowing());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button stores 100 in rateCounter; idling lets anything the click posted
        // finish before the preference is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(100, UIApplication.prefs.getInt("rateCounter", 0));
    }
}
