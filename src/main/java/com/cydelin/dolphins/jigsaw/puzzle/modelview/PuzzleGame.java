package com.cydelin.dolphins.jigsaw.puzzle.modelview;

/**
 * The puzzle that the player chose: its image in the assets, its pack and its 0-based index there.
 */
public class PuzzleGame {

    public String puzzleGameLocation;
    public Category puzzleGameCategory;
    /**
     * Counted from 0 within puzzleGameCategory, not across all packs.
     */
    public int puzzleGameID;

    public PuzzleGame(String puzzleGameLocation, Category puzzleGameCategory, int puzzleGameID) {
        this.puzzleGameLocation = puzzleGameLocation;
        this.puzzleGameCategory = puzzleGameCategory;
        this.puzzleGameID = puzzleGameID;
    }
}
