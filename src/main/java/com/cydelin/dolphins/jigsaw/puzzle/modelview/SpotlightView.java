package com.cydelin.dolphins.jigsaw.puzzle.modelview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.cydelin.dolphins.jigsaw.puzzle.R;

/**
 * Reveals the sibling view "content" through a round mask: draws a snapshot of it inside a circle
 * centred at (maskX, maskY), whose diameter is maskScale times the mask's size. The animators set
 * the three properties by name.
 */
public class SpotlightView extends View {

    /** The mask's diameter in pixels at scale 1. */
    private static final int MASK_SIZE = 100;

    /** The round mask, its alpha copy, and the snapshot of the content view. */
    public static Bitmap firstBitmap, secondBitmap, mTargetBitmap;

    /**
     * Called once the mask and the snapshot exist, so the animators can start on this view.
     */
    public interface AnimationSetupCallback {
        void onSetupAnimation(SpotlightView spotlightView);
    }

    /**
     * maskScale starts at 1, so until it is set the circle is MASK_SIZE pixels across.
     */
    private float maskX, maskY, maskScale = 1f;
    private AnimationSetupCallback animationSetupCallback;
    private boolean isSetup = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix maskMatrix = new Matrix();
    private final Matrix shaderMatrix = new Matrix();

    public SpotlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationSetupCallback(AnimationSetupCallback animationSetupCallback) {
        this.animationSetupCallback = animationSetupCallback;
    }

    /** The scale at which the mask spans the given number of pixels. */
    public float computeMaskScale(float d) {
        // E.g. 1000 pixels gives a scale of 10.
        return d / MASK_SIZE;
    }

    public float getMaskX() {
        return maskX;
    }

    public void setMaskX(float maskX) {
        this.maskX = maskX;
        // Each setter redraws, so an animator needs nothing more.
        invalidate();
    }

    public float getMaskY() {
        return maskY;
    }

    public void setMaskY(float maskY) {
        this.maskY = maskY;
        invalidate();
    }

    public float getMaskScale() {
        return maskScale;
    }

    public void setMaskScale(float maskScale) {
        this.maskScale = maskScale;
        invalidate();
    }

    /** Once laid out: makes the mask and the snapshot, then lets the callback set up the animation. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the first layout with a nonzero size builds; later layouts keep that first
        // snapshot.
        if (isSetup || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        isSetup = true;

        firstBitmap = Bitmap.createBitmap(MASK_SIZE, MASK_SIZE, Bitmap.Config.ARGB_8888);
        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        circle.setColor(Color.BLACK);
        new Canvas(firstBitmap).drawCircle(MASK_SIZE / 2f, MASK_SIZE / 2f, MASK_SIZE / 2f, circle);
        // An alpha-only copy: drawn with the paint, it takes its colours from the paint's shader.
        secondBitmap = firstBitmap.extractAlpha();

        View content = ((View) getParent()).findViewById(R.id.content);
        // The snapshot has this view's size; the content is drawn from its own top-left corner.
        mTargetBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(mTargetBitmap));
        // CLAMP repeats the snapshot's edge pixels wherever the circle reaches beyond it.
        paint.setShader(new BitmapShader(mTargetBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        if (animationSetupCallback != null) {
            animationSetupCallback.onSetupAnimation(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before the first layout has built the bitmaps.
        if (secondBitmap == null || mTargetBitmap == null) {
            return;
        }
        float size = MASK_SIZE * maskScale;
        maskMatrix.setScale(maskScale, maskScale);
        // E.g. scale 3 centred at (200, 300): the circle is 300 across with its corner at (50,
        // 150).
        maskMatrix.postTranslate(maskX - size / 2, maskY - size / 2);
        // The snapshot stays where the content is, so it is drawn through the mask unmoved.
        maskMatrix.invert(shaderMatrix);
        paint.getShader().setLocalMatrix(shaderMatrix);
        canvas.drawBitmap(secondBitmap, maskMatrix, paint);
    }
}
