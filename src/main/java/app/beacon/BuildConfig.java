package app.beacon;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.beacon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "personal";
  public static final int VERSION_CODE = 60;
  public static final String VERSION_NAME = "1.0.1";
  public static final String API_URL = "https://api.lantern-hub.example/v1";
  public static final String APK_PATH = "/app/beacon.apk";
  public static final boolean OFFICIAL = false;
  public static final String SITE_HOST = "lantern-hub.example";
}
