/*
 * Tests play in PuzzleView through synthetic touches on a 3 by 3 game of pack1 image 00. play
 * builds PlayPuzzleActivity with a mode (100 starts fresh, while 101 brings back the saved game)
 * and keeps the controller for recreate and teardown. PuzzleView.puzzle is static, so the helpers
 * read pieces from it and a test sets it to null to act like a new process. drag grabs a piece at
 * its centre and lets go so that its corner lands on the target. topLoosePiece returns the last
 * piece in list order that is not yet snapped.
 */
package com.cydelin.dolphins.jigsaw.puzzle.modelview;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cydelin.dolphins.jigsaw.puzzle.AppTest;
import com.cydelin.dolphins.jigsaw.puzzle.PlayPuzzleActivity;
import com.cydelin.dolphins.jigsaw.puzzle.PuzzleSolvedActivity;
import com.cydelin.dolphins.jigsaw.puzzle.R;
import com.cydelin.dolphins.jigsaw.puzzle.UIApplication;
import com.cydelin.dolphins.jigsaw.puzzle.enums.Difficulty;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayPuzzleTest extends AppTest {

    ActivityController<PlayPuzzleActivity> controller;

    PlayPuzzleActivity play(int mode) {
        controller = Robolectric.buildActivity(PlayPuzzleActivity.class, new Intent()
                .putExtra("puzzleGameLocation", "categories/pack1/00.jpg")
                .putExtra("puzzleDimension", 3)
                .putExtra("puzzleGameMode", mode)).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        return controller.get();
    }

    static void touch(PuzzleView view, int action, float x, float y) {
        // Meta state is 0; events are recycled after dispatch because MotionEvent instances come
        // from a pool.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the piece by its middle so that its corner lands on (x, y). */
    static void drag(PuzzleView view, Piece piece, int x, int y) {
        // Grabbing at half the bitmap size keeps the touch inside the piece; moving the touch by
        // the same offset puts the corner at (x, y), for example a 100 by 80 piece dropped at (10,
        // 20) is released at (60, 60).
        float grabX = piece.bitmap.getWidth() / 2f, grabY = piece.bitmap.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, piece.x + grabX, piece.y + grabY);
        touch(view, MotionEvent.ACTION_MOVE, x + grabX, y + grabY);
        touch(view, MotionEvent.ACTION_UP, x + grabX, y + grabY);
    }

    static Piece topLoosePiece() {
        // Scans from the end of the list and returns null once every piece is snapped.
        for (int i = PuzzleView.puzzle.pieces.size() - 1; i >= 0; i--) {
            if (!PuzzleView.puzzle.pieces.get(i).snapped) return PuzzleView.puzzle.pieces.get(i);
        }
        return null;
    }

    @Test
    public void draggingEveryPieceToItsPlaceSolvesThePuzzle() {
        PlayPuzzleActivity game = play(100);
        // A first game after a start, with no limit set yet, scatters no piece under the pause button;
        // the scatter is random, so ten such games leave a stray piece no room to pass unseen.
        int pauseBottom = game.findViewById(R.id.btnPause).getBottom();
        for (int start = 0; start < 10; start++) {
            // The limit is reset on each round so every load acts like the first game after a
            // start.
            PuzzleView.setScroolLimits(0);
            game.pv.loadPuzzle(3, Difficulty.EASY, "categories/pack1/00.jpg");
            for (Piece piece : PuzzleView.puzzle.pieces) {
                assertTrue(piece.y >= pauseBottom);
            }
        }
        // A 3 by 3 game holds 9 pieces, none of them in place yet.
        assertEquals(9, PuzzleView.puzzle.pieces.size());
        assertEquals(0f, PuzzleView.puzzle.percent_complete(), 0);

        // Each drag counts one move, so 9 drags give 9 moves; the last snap starts
        // PuzzleSolvedActivity with elapsedChrono and finishes the game.
        for (int i = 0; i < 9; i++) {
            Piece piece = topLoosePiece();
            drag(game.pv, piece, piece.homeX, piece.homeY);
            assertTrue(piece.snapped);
        }
        assertEquals(9, UIApplication.numOfMoves);
        Intent solved = shadowOf(game).getNextStartedActivity();
        assertEquals(PuzzleSolvedActivity.class.getName(), solved.getComponent().getClassName());
        assertTrue(solved.hasExtra("elapsedChrono"));
        assertTrue(game.isFinishing());
    }

    @Test
    public void onlyADropNearItsPlaceSnapsAndASnappedPieceStays() {
        PlayPuzzleActivity game = play(100);
        Piece far = topLoosePiece();
        // A drop half a width from home stays loose but still counts as a move.
        drag(game.pv, far, far.homeX + far.bitmap.getWidth() / 2, far.homeY);
        assertFalse(far.snapped);
        assertEquals(1, UIApplication.numOfMoves);

        Piece near = topLoosePiece();
        // A drop 3 px off snaps, and the piece is set to its exact home coordinates.
        drag(game.pv, near, near.homeX + 3, near.homeY - 3);
        assertTrue(near.snapped);
        assertEquals(near.homeX, near.x);

        // A touch on a placed piece takes a loose one above it, or none: the placed one stays.
        touch(game.pv, MotionEvent.ACTION_DOWN, near.x + 1, near.y + 1);
        touch(game.pv, MotionEvent.ACTION_MOVE, 1, 1);
        touch(game.pv, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(near.snapped);
        assertEquals(near.homeY, near.y);
    }

    static List<String> places() {
        List<String> places = new ArrayList<>();
        for (Piece piece : PuzzleView.puzzle.pieces) {
            // Each piece becomes "index:x,y,snapped" so two layouts compare by value.
            places.add(piece.index + ":" + piece.x + "," + piece.y + "," + piece.snapped);
        }
        return places;
    }

    @Test
    public void aSavedGameComesBackWithItsPiecesMovesAndTime() {
        PlayPuzzleActivity game = play(100);
        Piece piece = topLoosePiece();
        drag(game.pv, piece, piece.homeX, piece.homeY);
        // The second piece goes to (5, 200) and stays loose, so the saved layout holds a placed
        // piece and a moved loose one.
        drag(game.pv, topLoosePiece(), 5, 200);
        // Seven seconds of looper time make the stored elapsed time at least 7000 ms once the game
        // pauses.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        List<String> placed = places();

        // Recreated, the activity shows the same game.
        controller.recreate();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(placed, places());
        assertEquals(2, UIApplication.numOfMoves);

        // Left, then resumed from its file in a new process.
        controller.pause();
        // Pausing writes the elapsed time into gameElispedTime; the statics are then cleared so
        // what play(101) shows can come only from the saved file.
        long elapsed = UIApplication.gameElispedTime;
        assertTrue(elapsed >= 7000);
        controller.stop().destroy();
        UIApplication.numOfMoves = 0;
        UIApplication.gameElispedTime = 0;
        PuzzleView.puzzle = null;

        play(101);
        assertEquals(placed, places());
        assertEquals(2, UIApplication.numOfMoves);
        assertEquals(elapsed, UIApplication.gameElispedTime);
    }

    @Test
    public void menuResetsAndSolves() {
        PlayPuzzleActivity game = play(100);
        Piece piece = topLoosePiece();
        drag(game.pv, piece, piece.homeX, piece.homeY);

        game.findViewById(R.id.menu).performClick();
        // Menu item 2 resets the game: completion drops to 0 and the placed piece no longer sits
        // snapped at home.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(0f, PuzzleView.puzzle.percent_complete(), 0);
        assertFalse(piece.x == piece.homeX && piece.y == piece.homeY && piece.snapped);

        game.findViewById(R.id.menu).performClick();
        // Menu item 1 solves the game: completion reaches 1 and the solved screen is started.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1f, PuzzleView.puzzle.percent_complete(), 0);
        assertEquals(PuzzleSolvedActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }
}
