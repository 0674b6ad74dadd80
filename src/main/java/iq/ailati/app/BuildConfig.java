package iq.ailati.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "iq.ailati.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.0.0-beta13";
  public static final String DEFAULT_SERVER = "https://server.example/api/index.php/";
  public static final boolean FIXED_SERVER = false;
}
