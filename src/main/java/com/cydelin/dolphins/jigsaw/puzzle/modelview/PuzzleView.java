package com.cydelin.dolphins.jigsaw.puzzle.modelview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cydelin.dolphins.jigsaw.puzzle.PlayPuzzleActivity;
import com.cydelin.dolphins.jigsaw.puzzle.UIApplication;
import com.cydelin.dolphins.jigsaw.puzzle.enums.Difficulty;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingUtilities;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;

/**
 * The board: the puzzle image's outline in the middle of the screen and its pieces scattered
 * around it. A piece is dragged with a finger and, dropped near its place, snaps there for good.
 */
public class PuzzleView extends View {

    /** The puzzle being played. */
    public static Puzzle puzzle;
    /** Pieces are neither scattered nor dragged above this line. */
    static int topLimit = 0;

    private final Random random = new Random();
    private final Paint boardPaint = new Paint();
    /**
     * The piece under the finger from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, otherwise
     * null.
     */
    private Piece dragged;
    /**
     * Where the finger touched, measured from the piece's top-left corner, so the piece does not
     * jump under the finger.
     */
    private float dragOffsetX, dragOffsetY;

    public PuzzleView(Context context) {
        super(context);
        boardPaint.setStyle(Paint.Style.STROKE);
        boardPaint.setStrokeWidth(3);
        boardPaint.setColor(Color.WHITE);
    }

    /**
     * Pieces are scattered no higher than top, and a drag cannot lift them above it.
     */
    public static void setScroolLimits(int top) {
        topLimit = top;
    }

    /** Cuts the image at location into dimension x dimension pieces and scatters them. */
    public void loadPuzzle(int dimension, Difficulty difficulty, String location) {
        puzzle = cut(location, dimension);
        // The loaded event sets the top limit, so the pieces are scattered after it, below it.
        Puzzle.puzzleLoadedEvent.onPuzzleLoaded();
        for (Piece piece : puzzle.pieces) {
            scatter(piece);
        }
        invalidate();
    }

    /** Reads back a game that savePuzzle kept: its pieces' places, the moves and the time. */
    public void loadPuzzle(String savedFile) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(savedFile));
            // File layout, in the order savePuzzle writes it: location, dimension, moves, elapsed
            // time, then one "index x y snapped" line per piece.
            Puzzle loaded = cut(reader.readLine(), Integer.parseInt(reader.readLine()));
            UIApplication.numOfMoves = Integer.parseInt(reader.readLine());
            UIApplication.gameElispedTime = Long.parseLong(reader.readLine());
            // The pieces come cut in index order and go back in the saved drawing order.
            ArrayList<Piece> cutPieces = new ArrayList<>(loaded.pieces);
            loaded.pieces.clear();
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split(" ");
                // The saved index is row * dimension + column, so it is the piece's place in the
                // cut order.
                Piece piece = cutPieces.get(Integer.parseInt(fields[0]));
                piece.x = Integer.parseInt(fields[1]);
                piece.y = Integer.parseInt(fields[2]);
                piece.snapped = Boolean.parseBoolean(fields[3]);
                loaded.pieces.add(piece);
            }
            reader.close();
            // The current puzzle is replaced only after the whole file is read, so a read error
            // leaves the running game as it was.
            puzzle = loaded;
        } catch (IOException e) {
            Log.e("PUZZLE_LOGic", "Cannot read " + savedFile);
            return;
        }
        invalidate();
        // Unlike the new game, nothing is scattered here: pieces keep their saved places.
        Puzzle.puzzleLoadedEvent.onPuzzleLoaded();
    }

    /** Keeps the game in file; the time is read from the running chronometer. */
    public void savePuzzle(String file) {
        if (puzzle == null) {
            return;
        }
        // Milliseconds since the chronometer's base, e.g. a base of 1000 read at 61000 keeps
        // 60000.
        UIApplication.gameElispedTime = SystemClock.elapsedRealtime() - PlayPuzzleActivity.chronometer.getBase();
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(file));
            writer.println(puzzle.location);
            writer.println(puzzle.dimension);
            writer.println(UIApplication.numOfMoves);
            writer.println(UIApplication.gameElispedTime);
            // Written in drawing order, so placed pieces, kept at the front, come back under the
            // loose ones.
            for (Piece piece : puzzle.pieces) {
                writer.println(piece.index + " " + piece.x + " " + piece.y + " " + piece.snapped);
            }
            writer.close();
        } catch (IOException e) {
            Log.e("PUZZLE_LOGic", "Cannot save " + file);
        }
    }

    /** Puts every piece in its place and reports it, as if the last piece had snapped. */
    public void solve() {
        for (Piece piece : puzzle.pieces) {
            // The list order is left as is, so pieces that were loose keep drawing above the
            // earlier placed ones.
            piece.snap();
        }
        invalidate();
        // Fired once for the whole board, not once per piece.
        Piece.pieceSnapedEvent.onPieceSnaped();
    }

    /** Scatters all pieces again, the placed ones too. */
    public void shuffle() {
        for (Piece piece : puzzle.pieces) {
            // Cleared so a scattered piece is no longer counted as placed.
            piece.snapped = false;
            scatter(piece);
        }
        invalidate();
    }

    /**
     * Frees the current puzzle and forgets it; a second call does nothing.
     */
    public void freePuzzleResources() {
        if (puzzle != null) {
            puzzle.free();
            puzzle = null;
        }
    }

    /**
     * The pieces of the image scaled to fit nine tenths of the width and six tenths of the height
     * of the screen, with their places on a board centred in it.
     */
    private Puzzle cut(String location, int dimension) {
        int width = UIApplication.screenWidth, height = UIApplication.screenHeight;
        Bitmap image = ScalingUtilities.createScaledBitmapFromAsset(getContext(), location, width * 9 / 10, height * 6 / 10, ScalingUtilities.ScalingLogic.FIT);
        // Integer division drops what is left over, e.g. a 1000 pixel wide image in 3 columns
        // gives 333 wide pieces and a 999 pixel board.
        int pieceWidth = image.getWidth() / dimension, pieceHeight = image.getHeight() / dimension;
        // Centres the board, e.g. a 999 pixel board on a 1080 pixel screen starts at 40.
        int left = (width - pieceWidth * dimension) / 2, top = (height - pieceHeight * dimension) / 2;
        Puzzle cut = new Puzzle(location, dimension, new Rect(left, top, left + pieceWidth * dimension, top + pieceHeight * dimension));
        for (int row = 0; row < dimension; row++) {
            for (int column = 0; column < dimension; column++) {
                Bitmap part = Bitmap.createBitmap(image, column * pieceWidth, row * pieceHeight, pieceWidth, pieceHeight);
                // Each piece gets the index row * dimension + column, e.g. row 2, column 1 of 4
                // gives 9, and is made at its place on the board.
                cut.pieces.add(new Piece(row * dimension + column, part, left + column * pieceWidth, top + row * pieceHeight));
            }
        }
        return cut;
    }

    private void scatter(Piece piece) {
        // Keeps the whole piece on screen, e.g. a 333 pixel piece on a 1080 pixel screen gets x
        // from 0 to 746.
        int width = UIApplication.screenWidth - piece.bitmap.getWidth();
        int height = UIApplication.screenHeight - piece.bitmap.getHeight() - topLimit;
        // nextInt needs a positive bound, so a piece wider than the space left lands at 0.
        piece.x = random.nextInt(Math.max(1, width));
        // y runs from topLimit up to the screen height less the piece height, less one.
        piece.y = topLimit + random.nextInt(Math.max(1, height));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before a puzzle is loaded, touches are left to other views.
        if (puzzle == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only loose pieces can be picked up; returning false on an empty spot means the
                // rest of the gesture is not sent here.
                dragged = puzzle.looseTopPieceAt(event.getX(), event.getY());
                if (dragged == null) {
                    return false;
                }
                dragOffsetX = event.getX() - dragged.x;
                dragOffsetY = event.getY() - dragged.y;
                // Moved to the end of the list so it is drawn above every other piece.
                puzzle.pieces.remove(dragged);
                puzzle.pieces.add(dragged);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    // x is left free, while y is held at or below topLimit.
                    dragged.x = (int) (event.getX() - dragOffsetX);
                    dragged.y = Math.max(topLimit, (int) (event.getY() - dragOffsetY));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged != null) {
                    drop(dragged);
                    dragged = null;
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag is neither a move nor a drop: the piece stays where it was and
                // does not snap.
                dragged = null;
                return true;
        }
        return false;
    }

    /** A drop is a move; near its place, within a quarter of its size, the piece snaps there. */
    private void drop(Piece piece) {
        // Counted whether or not the piece snaps.
        UIApplication.numOfMoves++;
        // E.g. a 120 x 80 piece snaps within 20 pixels.
        int tolerance = Math.min(piece.bitmap.getWidth(), piece.bitmap.getHeight()) / 4;
        if (piece.isNearHome(tolerance)) {
            piece.snap();
            // Placed pieces lie under the loose ones.
            puzzle.pieces.remove(piece);
            // The front of the list is drawn first, so it lies underneath.
            puzzle.pieces.add(0, piece);
            Piece.pieceSnapedEvent.onPieceSnaped();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (puzzle == null) {
            return;
        }
        // The outline is drawn first so the pieces cover it.
        canvas.drawRect(puzzle.board, boardPaint);
        for (Piece piece : puzzle.pieces) {
            canvas.drawBitmap(piece.bitmap, piece.x, piece.y, null);
        }
    }
}
