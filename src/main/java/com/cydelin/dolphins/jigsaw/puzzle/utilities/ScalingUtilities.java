package com.cydelin.dolphins.jigsaw.puzzle.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes asset images scaled to the size they are shown at.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        /** The whole image fits inside the destination, keeping its aspect ratio. */
        FIT
    }

    public static Bitmap createScaledBitmapFromAsset(Context context, String asset, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        Bitmap unscaled = decodeAsset(context, asset, dstWidth, dstHeight);
        // FIT: the larger of the two ratios decides, so neither side overflows its bound.
        float ratio = Math.max((float) unscaled.getWidth() / dstWidth, (float) unscaled.getHeight() / dstHeight);
        // At least one pixel, so a very thin image still yields a bitmap.
        int width = Math.max(1, Math.round(unscaled.getWidth() / ratio));
        int height = Math.max(1, Math.round(unscaled.getHeight() / ratio));
        return scale(unscaled, width, height);
    }

    /** The bitmap scaled to the size; the unscaled one is freed. */
    static Bitmap scale(Bitmap unscaled, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(unscaled, width, height, true);
        // createScaledBitmap can return the same bitmap when the size already matches, and
        // recycling it then would free the result.
        if (scaled != unscaled) {
            unscaled.recycle();
        }
        return scaled;
    }

    /**
     * Decodes the asset with the largest power-of-two sample size that keeps it at least as large
     * as the destination, so big images are never fully loaded.
     */
    static Bitmap decodeAsset(Context context, String asset, int dstWidth, int dstHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the size into outWidth and outHeight, without decoding pixels.
            options.inJustDecodeBounds = true;
            InputStream in = context.getAssets().open(asset);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            options.inSampleSize = 1;
            // E.g. 4000 x 3000 into 900 x 600: 2000 x 1500 and 1000 x 750 still fit, 500 does not,
            // so the sample size is 4.
            while (options.outWidth / (options.inSampleSize * 2) >= dstWidth
                    && options.outHeight / (options.inSampleSize * 2) >= dstHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = context.getAssets().open(asset);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // decodeStream returns null for data it cannot decode.
            if (bitmap == null) {
                throw new IllegalArgumentException("Not an image: " + asset);
            }
            return bitmap;
        } catch (IOException e) {
            // Turned unchecked, so callers need no try.
            throw new IllegalArgumentException("No such asset: " + asset, e);
        }
    }
}
