/*
 * Tests the pause screen and the solved screen, both reached from a game started the way the grid
 * starts one. The @Before step opens category 0, taps puzzle 0 through onItemClick and builds
 * PlayPuzzleActivity from the intent the grid produced, so UIApplication already holds the
 * selected puzzle, its image and its blurred bitmap. pauseGame and solvedScreen follow one
 * pattern: trigger the game, take its next started intent and build the target screen from it.
 * Timed idling of the main looper lets delayed posts, such as the blur lock and the reveal, run
 * before each check.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PauseAndSolvedTest extends AppTest {

    PlayPuzzleActivity game;

    @Before
    public void puzzleChosenFromTheGrid() {
        PuzzlesByCategory pack = Robolectric.buildActivity(PuzzlesByCategory.class,
                new Intent().putExtra("selectedCategoryIndex", 0)).setup().get();
        pack.onItemClick(0);
        game = Robolectric.buildActivity(PlayPuzzleActivity.class, shadowOf(pack).getNextStartedActivity()).setup().get();
        // Moves the main-looper clock 300 ms so posts the game delayed at start have run before a
        // test touches it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    Activity pauseGame() {
        game.findViewById(R.id.btnPause).performClick();
        // The started intent is read only after 500 ms of looper time have passed since the pause
        // tap.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        return Robolectric.buildActivity(PausedPuzzleGameActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    @Test
    public void pauseShowsTheGameAndQuitEndsIt() {
        // The pause screen shows the moves count from UIApplication; the time begins "00:0"
        // because less than ten seconds of game time have passed.
        UIApplication.numOfMoves = 4;
        Activity paused = pauseGame();
        assertEquals("Moves: 4", ((TextView) paused.findViewById(R.id.txtMoves)).getText().toString());
        assertTrue(((TextView) paused.findViewById(R.id.txtElispedTime)).getText().toString().startsWith("Time: 00:0"));
        // After 1500 ms more the preview shows the very bitmap held in UIApplication.bluredBitmap,
        // which is why assertSame is used.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        ImageView preview = paused.findViewById(R.id.imgPreview);
        assertSame(UIApplication.bluredBitmap, ((BitmapDrawable) preview.getDrawable()).getBitmap());
        assertTrue(((ViewGroup) paused.findViewById(R.id.rlAdViewHolder)).getChildAt(0) instanceof AdView);

        // Close finishes with RESULT_OK, and the game, handed that result through receiveResult,
        // finishes as well.
        paused.findViewById(R.id.btnClose).performClick();
        ShadowActivity pausedShadow = shadowOf(paused);
        assertTrue(paused.isFinishing());
        assertEquals(Activity.RESULT_OK, pausedShadow.getResultCode());
        shadowOf(game).receiveResult(new Intent(game, PausedPuzzleGameActivity.class), Activity.RESULT_OK, null);
        assertTrue(game.isFinishing());
    }

    @Test
    public void pauseIgnoresBackDuringTheBlurLockAndResumeLeavesTheGameOn() {
        Activity paused = pauseGame();
        // At 1200 ms after the pause tap the lock still holds: back and the first Resume tap are
        // both ignored, and only after 1000 ms more does Resume finish with RESULT_CANCELED.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(700));
        paused.onBackPressed();
        assertFalse(paused.isFinishing());

        paused.findViewById(R.id.btnResume).performClick();
        assertFalse(paused.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        paused.findViewById(R.id.btnResume).performClick();
        assertTrue(paused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(paused).getResultCode());
    }

    Activity solvedScreen() {
        game.pv.solve();
        return Robolectric.buildActivity(PuzzleSolvedActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    File savedImage(Activity solved) {
        // The expected file lies in a folder named by save_folder under the public Pictures
        // directory; category 0, puzzle 0 is saved as pack1_puzzle1.jpg.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), solved.getString(R.string.save_folder));
        return new File(folder, "pack1_puzzle1.jpg");
    }

    @Test
    public void solvedScreenRevealsTheResultAndSavesTheImage() throws Exception {
        // Mounted storage and the granted write permission let the save go ahead without a
        // permission request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity solved = solvedScreen();
        // Back is ignored during the reveal.
        solved.onBackPressed();
        assertFalse(solved.isFinishing());
        // Three seconds of looper time end the reveal: the content shows and the spotlight is
        // gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, solved.findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, solved.findViewById(R.id.spotlight).getVisibility());

        solved.findViewById(R.id.imgSavePicture).performClick();
        // The test waits for a non-empty file rather than checking once, because the save may
        // finish after the click returns.
        waitFor(() -> savedImage(solved).length() > 0);

        // Once the reveal is over, back is no longer ignored and finishes the screen.
        solved.onBackPressed();
        assertTrue(solved.isFinishing());
    }

    @Test
    public void refusedStoragePermissionIsAskedForAndSavesNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No permission is granted here, so the save tap has to ask for WRITE_EXTERNAL_STORAGE.
        PuzzleSolvedActivity solved = (PuzzleSolvedActivity) solvedScreen();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        solved.findViewById(R.id.imgSavePicture).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(solved).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // The refusal is delivered by calling the callback directly with the recorded request
        // code; it must show the toast and leave no file.
        solved.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
        assertFalse(savedImage(solved).exists());
    }
}
