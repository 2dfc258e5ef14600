package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydelin.dolphins.jigsaw.puzzle.latestApps.LatestAppsParser;
import com.cydelin.dolphins.jigsaw.puzzle.start.StartActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LatestAppsActivityTest extends AppTest {

    HttpServer server;
    String serverList = "<apps><app><title lang=\"en\">Loopback App</title><icon>memory.png</icon>"
            + "<link>market://details?id=com.example.loopback</link></app></apps>";

    @Before
    public void loopbackServer() throws Exception {
        // Port 0 lets the system choose a free port; the real one is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request under /latest.xml gets status 200 and serverList as UTF-8. The declared
        // length is the byte count, which could differ from the string's character count.
        server.createContext("/latest.xml", exchange -> {
            byte[] body = serverList.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            // Closing the body stream completes the exchange for the client.
            out.close();
        });
        server.start();
        // This field is static, so it outlives the test; each @Before overwrites it with the new
        // port.
        LatestAppsParser.serverXMLLocation = "http://127.0.0.1:" + server.getAddress().getPort() + "/latest.xml";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Kept so that a test can drive the same activity through pause, stop and destroy.
     */
    ActivityController<LatestAppsActivity> controller;

    LatestAppsActivity openLatestApps() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(LatestAppsActivity.class).setup();
        LatestAppsActivity activity = controller.get();
        // The tests treat btnPlayNo becoming GONE as the end of loading. waitFor keeps the main
        // looper running meanwhile.
        waitFor(() -> activity.btnPlayNo.getVisibility() == View.GONE);
        return activity;
    }

    static String title(GridView grid, int position) {
        // Builds a fresh item view from the adapter, with no view to recycle, rather than reading
        // the grid's children.
        View item = grid.getAdapter().getView(position, null, grid);
        return ((TextView) item.findViewById(R.id.latestAppTitle)).getText().toString();
    }

    @Test
    public void showsTheBundledAppsAndPlayOpensTheMenu() throws Exception {
        LatestAppsActivity activity = openLatestApps();
        GridView grid = activity.findViewById(R.id.latestAppsGrid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // On a first visit, before anything is saved, the grid shows the three bundled apps.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Dolphins Memory", title(grid, 0));

        // The bundled icon is loaded from the assets.
        ImageView icon = grid.getAdapter().getView(0, null, grid).findViewById(R.id.latestAppImg);
        // The icon arrives later than the view, so the test waits while the looper runs.
        waitFor(() -> icon.getDrawable() != null);

        // A tap on an app opens its market link.
        grid.performItemClick(null, 1, 1);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.coloring", market.getDataString());

        activity.btnPlay.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Once per visit.
        activity.btnPlay.performClick();
        // A second click starts nothing more during the same visit.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theListSavedFromTheServerReplacesTheBundledOne() throws Exception {
        LatestAppsActivity first = openLatestApps();
        File saved = new File(first.getFilesDir(), LatestAppsParser.file);
        // The served list is written in the background, so the test waits until the file exists.
        waitFor(saved::exists);

        LatestAppsActivity next = openLatestApps();
        GridView grid = next.findViewById(R.id.latestAppsGrid);
        // The second visit reads the saved file, which holds only the one app that the server
        // sent.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Loopback App", title(grid, 0));
    }

    @Test
    public void aBrokenListStillLetsPlayOpenTheMenu() throws Exception {
        // Built but not created, only to reach the files directory; the truncated XML stands in
        // the saved file's place.
        LatestAppsActivity first = Robolectric.buildActivity(LatestAppsActivity.class).get();
        FileWriter broken = new FileWriter(new File(first.getFilesDir(), LatestAppsParser.file));
        broken.write("<apps><app><title");
        broken.close();

        LatestAppsActivity activity = openLatestApps();
        // A saved list that cannot be parsed leaves the grid hidden, yet play still opens the
        // menu.
        assertTrue(activity.findViewById(R.id.latestAppsGrid).getVisibility() != View.VISIBLE);
        activity.btnPlay.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyPolicyAsksForConsentAgainAndStartsOver() throws Exception {
        LatestAppsActivity activity = openLatestApps();
        activity.findViewById(R.id.privacyPolicyText).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).isCancelable());

        dialog.findViewById(R.id.consentYes).performClick();
        // Agreeing finishes this activity and starts StartActivity again.
        assertTrue(activity.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Gone, it leaves its carousel still.
        assertTrue(activity.animateLoopHandler.hasCallbacks(activity.animateCallback));
        controller.pause().stop().destroy();
        assertFalse(activity.animateLoopHandler.hasCallbacks(activity.animateCallback));
    }
}
