package com.cydelin.dolphins.jigsaw.puzzle;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cydelin.castles.jigsaw.puzzle";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "comKayaCastlesJigsawPuzzle";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "5.4";
}
