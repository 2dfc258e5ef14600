package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.PuzzleGame;
import com.cydelin.dolphins.jigsaw.puzzle.start.AdHelper;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingUtilities;

import java.io.File;
import java.io.IOException;

/**
 * The puzzles of one pack, two a row, each with its state; a tap plays an open one and offers a
 * rewarded video for a locked one.
 */
public class PuzzlesByCategory extends Activity implements GridViewImageAdapter.OnItemClickListener,
        AdHelper.RewardListener, AdHelper.AdsListener {

    /** False when the states on screen may be older than the state file: the next resume reads it. */
    public static boolean refreshOnBack = true;

    /**
     * The request code that onActivityResult checks for.
     */
    static final int PLAY_PUZZLE = 1;

    Category category;
    String statePath;
    String[] arrayOfImageLocations;
    PuzzleGameState[] puzzleGameStates;
    GridViewImageAdapter adapter;
    RelativeLayout rlRoot;
    /**
     * -1 means no video or game is pending.
     */
    int videoPuzzleIndex = -1;
    int playedPuzzleIndex = -1;
    boolean lockedForButtonPressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzles_by_category);

        UIApplication uiApp = (UIApplication) getApplicationContext();
        // A missing extra falls back to index 0, the first pack.
        category = UIApplication.puzzleCategories.get(getIntent().getIntExtra("selectedCategoryIndex", 0));
        statePath = uiApp.path(category.categoryName);
        String[] files;
        try {
            files = getAssets().list(category.categoryLocationInAssetFolder);
        } catch (IOException e) {
            // An unreadable folder leaves the pack empty: no cells and no states.
            files = new String[0];
        }
        arrayOfImageLocations = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            arrayOfImageLocations[i] = category.categoryLocationInAssetFolder + File.separator + files[i];
        }
        // States are keyed by position in this listing, so adding or renaming an asset shifts
        // which puzzle each saved state belongs to.
        puzzleGameStates = uiApp.readPuzzleGameStates(statePath, files.length);
        // The states were just read, so nothing is stale.
        refreshOnBack = true;

        rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        RecyclerView grid = (RecyclerView) findViewById(R.id.puzzleGrid);
        grid.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new GridViewImageAdapter(this, arrayOfImageLocations, puzzleGameStates, category, this);
        grid.setAdapter(adapter);

        AdHelper adHelper = AdHelper.getInstance(this);
        adHelper.addAdMobBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));
        adHelper.initializeAdMobNative(this, getResources().getInteger(R.integer.nativeNo));
        adHelper.initAdMobRewardedVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the tap lock, so the cells respond again after a game or a video.
        lockedForButtonPressed = false;
        ((UIApplication) getApplicationContext()).loadTiledBackground(rlRoot, false);
        if (!refreshOnBack) {
            refreshOnBack = true;
            // The states are copied into the array the adapter already holds, so refreshView shows
            // them without a new adapter.
            PuzzleGameState[] saved = ((UIApplication) getApplicationContext()).readPuzzleGameStates(statePath, puzzleGameStates.length);
            System.arraycopy(saved, 0, puzzleGameStates, 0, saved.length);
            adapter.refreshView();
        }
    }

    @Override
    public void onStop() {
        AdHelper.getInstance(this).onStop();
        super.onStop();
    }

    @Override
    public void onItemClick(int pos) {
        // Taps are ignored from the one that starts a game or a video until onResume clears the
        // flag, so a quick double tap starts only one.
        if (lockedForButtonPressed) {
            return;
        }
        // PAUSED resumes the saved game (101); NONE, SOLVED and VIDEO_WATCHED start a new one
        // (100).
        switch (puzzleGameStates[pos]) {
            case LOCKED:
                if (AdHelper.getInstance(this).isVideoReady()) {
                    // The lock is set only when a video actually starts; with none ready, taps
                    // stay open.
                    lockedForButtonPressed = true;
                    videoPuzzleIndex = pos;
                    AdHelper.getInstance(this).showRewardedVideo();
                } else {
                    Toast.makeText(this, getString(R.string.video_unavailable), Toast.LENGTH_SHORT).show();
                }
                break;
            case PAUSED:
                playPuzzle(pos, 101);
                break;
            default:
                playPuzzle(pos, 100);
        }
    }

    @Override
    public void onRewardCompleted() {
        // Runs only for a video started from this screen. The index is reset so that a repeated
        // callback unlocks nothing more.
        if (videoPuzzleIndex >= 0) {
            // The puzzle opens for good once the video is watched; the game's result then arrives
            // through onActivityResult.
            saveState(videoPuzzleIndex, PuzzleGameState.VIDEO_WATCHED);
            playPuzzle(videoPuzzleIndex, 100);
            videoPuzzleIndex = -1;
        }
    }

    /**
     * Starts the game of a puzzle: mode 100 a new one, 101 the saved one. The game, pause and
     * solved screens read the puzzle, its image and its blurred copy from UIApplication.
     */
    void playPuzzle(int index, int mode) {
        ((UIApplication) getApplicationContext()).playSound(113);
        lockedForButtonPressed = true;
        playedPuzzleIndex = index;
        UIApplication.selectedPuzzleGame = new PuzzleGame(arrayOfImageLocations[index], category, index);
        // The board image is at most 80% of the screen width on each side, e.g. 864x864 on a 1080
        // px wide screen.
        UIApplication.puzzleGameImage = ScalingUtilities.createScaledBitmapFromAsset(this, arrayOfImageLocations[index],
                UIApplication.screenWidth * 8 / 10, UIApplication.screenWidth * 8 / 10, ScalingUtilities.ScalingLogic.FIT);
        // Scaled down eightfold and back up, the image comes out blurred.
        Bitmap small = Bitmap.createScaledBitmap(UIApplication.puzzleGameImage,
                Math.max(1, UIApplication.puzzleGameImage.getWidth() / 8), Math.max(1, UIApplication.puzzleGameImage.getHeight() / 8), true);
        // For example, 864x864 goes down to 108x108 and back up to 864x864; max(1, ...) keeps
        // images under 8 px from getting a zero size.
        UIApplication.bluredBitmap = Bitmap.createScaledBitmap(small, UIApplication.puzzleGameImage.getWidth(), UIApplication.puzzleGameImage.getHeight(), true);
        // Only the small copy is recycled; the full image and the blurred one stay for the game
        // screens.
        small.recycle();

        Intent intent = new Intent(this, PlayPuzzleActivity.class);
        intent.putExtra("puzzleGameLocation", arrayOfImageLocations[index]);
        // Always a 3x3 cut, whichever puzzle is played.
        intent.putExtra("puzzleDimension", 3);
        intent.putExtra("puzzleGameMode", mode);
        startActivityForResult(intent, PLAY_PUZZLE);
    }

    /** A solved game comes back with RESULT_OK; any other return leaves it paused. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // playedPuzzleIndex is never reset, so each PLAY_PUZZLE return saves to the last puzzle
        // played.
        if (requestCode == PLAY_PUZZLE && playedPuzzleIndex >= 0) {
            saveState(playedPuzzleIndex, resultCode == RESULT_OK ? PuzzleGameState.SOLVED : PuzzleGameState.PAUSED);
        }
    }

    void saveState(int index, PuzzleGameState state) {
        ((UIApplication) getApplicationContext()).savePuzzleGameState(this, statePath, index, state);
        // Makes the next onResume reread the file just written.
        refreshOnBack = false;
    }

    @Override
    public void nativeLoaded() {
        // The grid shows native ads only after they have loaded.
        adapter.setNativeAds();
    }

    @Override
    public void nativeFailed() {
    }
}
