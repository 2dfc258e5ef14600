package com.cydelin.dolphins.jigsaw.puzzle.modelview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.cydelin.dolphins.jigsaw.puzzle.UIApplication;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingUtilities;

import java.io.File;
import java.io.IOException;

/**
 * One picture pack: its puzzles in one asset folder, and their previews, under the same file
 * names, in another.
 */
public class Category {

    /**
     * Also names the category's state file through UIApplication.path.
     */
    public String categoryName;
    public String categoryLocationInAssetFolder;
    public String categoryPreviewsLocationInAssetFolder;
    /**
     * The first two previews, at the size of a menu tile, for the menu's cross-fade; null until
     * loadPuzzlePreviewsByCategory has run.
     */
    public BitmapDrawable[] arrayOfPuzzlePreviewsByCategory;

    Context context;

    public Category(Context context, String categoryName, String categoryLocationInAssetFolder, String categoryPreviewsLocationInAssetFolder) {
        this.context = context;
        this.categoryName = categoryName;
        this.categoryLocationInAssetFolder = categoryLocationInAssetFolder;
        this.categoryPreviewsLocationInAssetFolder = categoryPreviewsLocationInAssetFolder;
    }

    public void loadPuzzlePreviewsByCategory() {
        try {
            // Previews are taken in listing order.
            String[] previews = context.getAssets().list(categoryPreviewsLocationInAssetFolder);
            // The tile side is 312/720 of the screen width, e.g. 468 px on a 1080 px screen.
            int tile = UIApplication.screenWidth * 312 / 720;
            // At most two previews: a pack with one gives one, and an empty folder gives a
            // zero-length array.
            BitmapDrawable[] loaded = new BitmapDrawable[Math.min(2, previews.length)];
            for (int i = 0; i < loaded.length; i++) {
                loaded[i] = new BitmapDrawable(context.getResources(), ScalingUtilities.createScaledBitmapFromAsset(context,
                        categoryPreviewsLocationInAssetFolder + File.separator + previews[i], tile, tile, ScalingUtilities.ScalingLogic.FIT));
            }
            arrayOfPuzzlePreviewsByCategory = loaded;
        } catch (IOException e) {
            // An unreadable folder resets the previews to null, so callers must check for it.
            arrayOfPuzzlePreviewsByCategory = null;
        }
    }
}
