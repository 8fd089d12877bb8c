package com.belvetro.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.example.party";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String DEFAULT_SERVER = "203.0.113.10";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "4.2.0";

}
