package com.syvefen.swissbikehike;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.syvefen.swissbikehike";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "libre";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "0.21.0";
}
