package com.cydelin.dolphins.jigsaw.puzzle.modelview;

import android.graphics.Bitmap;

/**
 * One piece of a puzzle: its part of the image, its place on the board and where it lies now.
 */
public class Piece {

    public interface PieceSnaped {
        void onPieceSnaped();
    }

    /** Told each time a piece snaps into its place. */
    public static PieceSnaped pieceSnapedEvent;

    /** Row * dimension + column: the piece's part of the image. */
    final int index;
    Bitmap bitmap;
    /**
     * The top-left board position where the piece belongs.
     */
    final int homeX, homeY;
    int x, y;
    boolean snapped = false;

    Piece(int index, Bitmap bitmap, int homeX, int homeY) {
        this.index = index;
        this.bitmap = bitmap;
        this.homeX = homeX;
        this.homeY = homeY;
    }

    boolean contains(float px, float py) {
        // Right and bottom edges are excluded. Needs the bitmap, so it cannot be used after
        // Puzzle.free.
        return px >= x && px < x + bitmap.getWidth() && py >= y && py < y + bitmap.getHeight();
    }

    boolean isNearHome(int tolerance) {
        // Tolerance is in pixels per axis, a square: with 10, an offset of (8, 9) counts as near.
        return Math.abs(x - homeX) <= tolerance && Math.abs(y - homeY) <= tolerance;
    }

    void snap() {
        x = homeX;
        y = homeY;
        snapped = true;
    }
}
