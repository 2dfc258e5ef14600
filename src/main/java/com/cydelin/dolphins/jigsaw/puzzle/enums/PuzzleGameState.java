package com.cydelin.dolphins.jigsaw.puzzle.enums;

/**
 * A puzzle's state in its category's state file.
 */
public enum PuzzleGameState {
    /**
     * Stored by name, so renaming a constant makes old state files fail valueOf.
     */
    NONE, VIDEO_WATCHED, LOCKED, SOLVED, PAUSED
}
