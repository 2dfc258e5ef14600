package com.cydelin.dolphins.jigsaw.puzzle.utilities;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Reads an asset image at exactly the given size, as the grid cells and pack tiles show it.
 */
public class ScalingPhotos {

    /**
     * Decoded at least this large, then stretched to exactly width x height, so the aspect ratio
     * is not kept.
     */
    public static Bitmap readImage(Context context, String asset, int width, int height) {
        return ScalingUtilities.scale(ScalingUtilities.decodeAsset(context, asset, width, height), width, height);
    }
}
