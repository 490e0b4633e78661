package de.zalvetix.cineo.tv;

public final class BuildConfig {
  /** Whether we are in debug mode. */
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "de.zalvetix.cineo.tv";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "1.0.5";

  public static final int VERSION_CODE = 6;
}
