package com.cydelin.dolphins.jigsaw.puzzle.enums;

public enum Difficulty {
    EASY;

    /**
     * The difficulty saved under its name, as PlayPuzzleActivity keeps it in the instance state.
     */
    public static Difficulty getEnumFromString(String name) {
        // Throws IllegalArgumentException for any name other than EASY, and NullPointerException
        // for null.
        return valueOf(name);
    }
}
