package com.my.mansion.puzzle.match.design.home;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.my.mansion.puzzle.match.design.home";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 159265080;
  public static final String VERSION_NAME = "1.59.2.5080";
  public static final boolean IsDebug = false;
}
