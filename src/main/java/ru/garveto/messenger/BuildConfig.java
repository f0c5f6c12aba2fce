package ru.garveto.messenger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String APPLICATION_ID = "ru.garveto.messenger";

  public static final int VERSION_CODE = 2026101312;

  public static final String VERSION_NAME = "0.1.2026101312";
}
