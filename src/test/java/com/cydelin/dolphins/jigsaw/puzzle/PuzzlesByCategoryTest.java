/*
 * Tests the puzzle grid of a pack: the game launch with its extras, locked puzzles that open only
 * after a rewarded video, and the solved and paused states kept when a game returns. openPack
 * keeps its controller so returnFromGame can replay the order Android uses on the way back: pause,
 * stop, the result, then restart, start and resume. tapPuzzle finds the adapter row of a puzzle,
 * passing over ad rows, and clicks the bound cell. The states are read back from pack.statePath
 * through UIApplication, so a newly opened grid shows what an earlier one stored.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.start.AdHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PuzzlesByCategoryTest extends AppTest {

    /**
     * Shorthands for the two states most grids hold.
     */
    static final PuzzleGameState NONE = PuzzleGameState.NONE, LOCKED = PuzzleGameState.LOCKED;

    ActivityController<PuzzlesByCategory> controller;

    PuzzlesByCategory openPack(int index) {
        controller = Robolectric.buildActivity(PuzzlesByCategory.class,
                new Intent().putExtra("selectedCategoryIndex", index)).setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    /** Taps the grid cell that shows the puzzle, as a finger would. */
    static void tapPuzzle(PuzzlesByCategory pack, int puzzle) {
        RecyclerView grid = pack.findViewById(R.id.puzzleGrid);
        GridViewImageAdapter adapter = (GridViewImageAdapter) grid.getAdapter();
        int row = 0;
        // Rows of view type 0 are puzzle cells, and getPosition maps a row to its puzzle index;
        // the puzzle must be on the grid for the loop to stop.
        while (adapter.getItemViewType(row) != 0 || adapter.getPosition(row) != puzzle) {
            row++;
        }
        // Scrolling lays the row out, because findViewHolderForAdapterPosition returns null for
        // rows that are not laid out.
        grid.scrollToPosition(row);
        shadowOf(getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** Back from the game with the result, as Android hands it over before resuming the grid. */
    void returnFromGame(int resultCode) {
        // The result is replayed for the same intent the grid started for its result.
        Intent game = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(game, resultCode, null);
        controller.restart().start().resume();
    }

    @Test
    public void tapOnAnOpenPuzzleStartsItsGame() {
        PuzzlesByCategory pack = openPack(0);
        // In pack 0 the first four puzzles are open and the last two locked.
        assertArrayEquals(new PuzzleGameState[]{NONE, NONE, NONE, NONE, LOCKED, LOCKED}, pack.puzzleGameStates);

        tapPuzzle(pack, 1);
        Intent game = shadowOf(pack).getNextStartedActivity();
        assertEquals(PlayPuzzleActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("categories/pack1/01.jpg", game.getStringExtra("puzzleGameLocation"));
        assertEquals(3, game.getIntExtra("puzzleDimension", 0));
        // A first start uses mode 100; the paused-game check at the end expects 101 instead.
        assertEquals(100, game.getIntExtra("puzzleGameMode", 0));
        assertEquals("categories/pack1/01.jpg", UIApplication.selectedPuzzleGame.puzzleGameLocation);
        assertEquals(1, UIApplication.selectedPuzzleGame.puzzleGameID);
        assertNotNull(UIApplication.puzzleGameImage);
        assertNotNull(UIApplication.bluredBitmap);
        // A second quick tap starts no second game.
        tapPuzzle(pack, 1);
        assertNull(shadowOf(pack).getNextStartedActivity());
    }

    @Test
    public void lockedPuzzleOpensWithTheRewardedVideoOnly() throws Exception {
        PuzzlesByCategory pack = openPack(1);
        // No video loaded yet: a toast, and no game.
        freshProcess();
        tapPuzzle(pack, 5);
        assertEquals(pack.getString(R.string.video_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pack).getNextStartedActivity());

        pack = openPack(1);
        // Unity's video is ready as well, as after the latest-apps screen.
        AdHelper.getInstance(pack).onReload(AdHelper.EXIT_AD_ONLY);
        tapPuzzle(pack, 5);
        // A tap on another locked puzzle before the video has reported is ignored.
        pack.onItemClick(4);
        // Idling lets the video report; only puzzle 5 starts, and the stored states show it as
        // VIDEO_WATCHED while 4 stays LOCKED, which proves the tap on 4 was dropped.
        shadowOf(getMainLooper()).idle();
        assertEquals("categories/pack2/05.jpg", shadowOf(pack).getNextStartedActivity().getStringExtra("puzzleGameLocation"));
        assertArrayEquals(new PuzzleGameState[]{NONE, NONE, NONE, NONE, LOCKED, PuzzleGameState.VIDEO_WATCHED},
                ((UIApplication) pack.getApplication()).readPuzzleGameStates(pack.statePath, 6));
    }

    @Test
    public void solvedAndPausedGamesAreKeptAndShown() {
        PuzzlesByCategory pack = openPack(0);
        tapPuzzle(pack, 0);
        // RESULT_OK marks the puzzle SOLVED and RESULT_CANCELED marks it PAUSED.
        returnFromGame(Activity.RESULT_OK);
        tapPuzzle(pack, 2);
        returnFromGame(Activity.RESULT_CANCELED);
        assertEquals(PuzzleGameState.SOLVED, pack.puzzleGameStates[0]);
        assertEquals(PuzzleGameState.PAUSED, pack.puzzleGameStates[2]);

        // A new grid reads them back; the paused one resumes its saved game.
        PuzzlesByCategory again = openPack(0);
        assertArrayEquals(new PuzzleGameState[]{PuzzleGameState.SOLVED, NONE, PuzzleGameState.PAUSED, NONE, LOCKED, LOCKED}, again.puzzleGameStates);
        tapPuzzle(again, 2);
        assertEquals(101, shadowOf(again).getNextStartedActivity().getIntExtra("puzzleGameMode", 0));
    }
}
