package com.cydelin.dolphins.jigsaw.puzzle.modelview;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * A puzzle image cut into dimension x dimension pieces, kept in drawing order: the last piece
 * lies on top.
 */
public class Puzzle {

    public interface PuzzleLoaded {
        void onPuzzleLoaded();
    }

    /** Told when a puzzle has been cut or read back and can be played. */
    public static PuzzleLoaded puzzleLoadedEvent;

    final String location;
    final int dimension;
    final Rect board;
    final ArrayList<Piece> pieces = new ArrayList<>();

    Puzzle(String location, int dimension, Rect board) {
        this.location = location;
        this.dimension = dimension;
        this.board = board;
    }

    /** The share of pieces in their place: 1 when the puzzle is solved. */
    public float percent_complete() {
        int snapped = 0;
        for (Piece piece : pieces) {
            if (piece.snapped) {
                snapped++;
            }
        }
        // For example, 5 of 9 snapped gives 0.56. With no pieces, 0/0 gives NaN.
        return (float) snapped / pieces.size();
    }

    /** The topmost loose piece under the point, or null. */
    Piece looseTopPieceAt(float x, float y) {
        // Searches from the end because the last piece is drawn on top.
        for (int i = pieces.size() - 1; i >= 0; i--) {
            Piece piece = pieces.get(i);
            if (!piece.snapped && piece.contains(x, y)) {
                return piece;
            }
        }
        return null;
    }

    /**
     * Pieces stay in the list with null bitmaps, so contains then throws on them.
     */
    void free() {
        for (Piece piece : pieces) {
            Bitmap bitmap = piece.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            piece.bitmap = null;
        }
    }
}
