/*
 * Tests ad placement through AdHelper, obtained per context from getInstance. They cover the
 * banner in its holder, the native ad carousel on the menu, and the ad cells in both grid
 * adapters. They also cover the show rhythm of a named action interstitial, the one-shot start
 * interstitial and the exit ad on LatestAppsActivity. open builds a screen and idles the main
 * looper so that posted ad loads and callbacks finish before the checks.
 */
package com.cydelin.dolphins.jigsaw.puzzle.start;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydelin.dolphins.jigsaw.puzzle.AppTest;
import com.cydelin.dolphins.jigsaw.puzzle.CustomPuzzleGridAdapter;
import com.cydelin.dolphins.jigsaw.puzzle.GridViewImageAdapter;
import com.cydelin.dolphins.jigsaw.puzzle.LatestAppsActivity;
import com.cydelin.dolphins.jigsaw.puzzle.MainActivity;
import com.cydelin.dolphins.jigsaw.puzzle.PuzzlesByCategory;
import com.cydelin.dolphins.jigsaw.puzzle.R;
import com.cydelin.dolphins.jigsaw.puzzle.UIApplication;
import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;
import com.google.android.gms.ads.AdView;
import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsTest extends AppTest {

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void bannerJoinsItsHolder() {
        PuzzlesByCategory pack = open(PuzzlesByCategory.class, new Intent().putExtra("selectedCategoryIndex", 0));
        ViewGroup holder = pack.findViewById(R.id.rlAdViewHolder);
        // The holder gets exactly one child, and it is the AdView.
        assertEquals(1, holder.getChildCount());
        assertTrue(holder.getChildAt(0) instanceof AdView);
    }

    @Test
    public void carouselShowsTheNativeAdsAndMovesOnByItself() {
        MainActivity menu = open(MainActivity.class, null);
        LoopRecyclerViewPager carousel = menu.findViewById(R.id.native_view);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        assertEquals(3, carousel.getAdapter().getItemCount());
        assertEquals(0, carousel.getCurrentPosition());

        // Looper time of nativeScrollTime plus one more second moves the carousel from position 0
        // to 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(menu.getResources().getInteger(R.integer.nativeScrollTime)));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, carousel.getCurrentPosition());
        TextView headline = carousel.getLayoutManager().findViewByPosition(1).findViewById(R.id.nativeAdTitle);
        assertEquals("Stand-in ad 2", headline.getText().toString());
    }

    @Test
    public void gridShowsAdCellsBetweenPuzzles() {
        PuzzlesByCategory pack = open(PuzzlesByCategory.class, new Intent().putExtra("selectedCategoryIndex", 0));
        RecyclerView grid = pack.findViewById(R.id.puzzleGrid);
        GridViewImageAdapter adapter = (GridViewImageAdapter) grid.getAdapter();
        // Pack 0 has six puzzles, which fill 8 rows: ads (type 1) sit at rows 3 and 6, and puzzles
        // fill rows 0, 1, 2, 4, 5 and 7.
        assertEquals(8, adapter.getItemCount());
        assertEquals(1, adapter.getItemViewType(3));
        assertEquals(1, adapter.getItemViewType(6));
        TextView headline = grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.nativeAdTitle);
        assertTrue(headline.getText().toString().startsWith("Stand-in ad"));
    }

    @Test
    public void adCellsLeaveEveryPuzzleOneCell() {
        PuzzlesByCategory pack = open(PuzzlesByCategory.class, new Intent().putExtra("selectedCategoryIndex", 0));
        Category pack1 = UIApplication.puzzleCategories.get(0);
        // A pack of four: one ad row after the first three puzzles.
        GridViewImageAdapter grid = new GridViewImageAdapter(pack, new String[4], new PuzzleGameState[4], pack1, null);
        grid.setNativeAds();
        List<Integer> shown = new ArrayList<>();
        for (int row = 0; row < grid.getItemCount(); row++) {
            if (grid.getItemViewType(row) == 0) shown.add(grid.getPosition(row));
        }
        assertEquals(Arrays.asList(0, 1, 2, 3), shown);

        // The list grid: an ad after every two puzzles, as many as were loaded.
        for (int ads : new int[]{1, 3}) {
            AdHelper.getInstance(pack).initializeAdMobNative(pack, ads);
            shadowOf(getMainLooper()).idle();
            CustomPuzzleGridAdapter cells = new CustomPuzzleGridAdapter(pack, new String[6], new PuzzleGameState[6], pack1, null);
            cells.setNativeAds();
            shown.clear();
            List<Integer> adCells = new ArrayList<>();
            for (int cell = 0; cell < cells.getCount(); cell++) {
                // A cell counts as an ad when its inflated view has nativeAdTitle; getView gets no
                // recycled view, so each cell is inflated anew.
                if (cells.getView(cell, null, null).findViewById(R.id.nativeAdTitle) != null) adCells.add(cell);
                else shown.add(cells.getPosition(cell));
            }
            assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), shown);
            assertEquals(ads == 1 ? Arrays.asList(2) : Arrays.asList(2, 5, 8), adCells);
        }
    }

    @Test
    public void actionInterstitialShowsOnEveryConfiguredTurn() {
        Activity screen = open(MainActivity.class, null);
        AdHelper ads = AdHelper.getInstance(screen);
        ads.onReload(AdHelper.ACTION_AD_ONLY);
        shadowOf(getMainLooper()).idle();
        boolean[] shown = new boolean[4];
        // Four calls for "interstitialOnSolved" show the ad on the second and fourth, that is
        // every second turn.
        for (int turn = 0; turn < 4; turn++) {
            shown[turn] = ads.showInterstitalForActionName("interstitialOnSolved");
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(shown[0]);
        assertTrue(shown[1]);
        assertFalse(shown[2]);
        assertTrue(shown[3]);
    }

    @Test
    public void startInterstitialShowsOnceAndIsNotLoadedAgain() {
        Activity splash = open(StartActivity.class, null);
        AdHelper ads = AdHelper.getInstance(splash);
        ads.loadStartInterstitial();
        shadowOf(getMainLooper()).idle();
        assertTrue(ads.showStartInterstitial());
        // Idling runs the close: nothing is displayed afterwards, and the start ad is not loaded a
        // second time.
        shadowOf(getMainLooper()).idle();
        assertFalse(AdHelper.isInterstitialDisplayed);
        assertFalse(ads.startAd.adMobAd.isLoaded());
    }

    @Test
    public void backOnLatestAppsLeavesAfterTheExitAd() {
        LatestAppsActivity latest = open(LatestAppsActivity.class, null);
        // Back first waits for the exit ad, and the screen finishes only after the looper idles.
        latest.onBackPressed();
        assertFalse(latest.isFinishing());
        shadowOf(getMainLooper()).idle();
        assertTrue(latest.isFinishing());

        // A helper made after the first was destroyed gets Unity's answer too.
        AdHelper.getInstance(latest).onDestroy();
        LatestAppsActivity again = open(LatestAppsActivity.class, null);
        again.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }
}
