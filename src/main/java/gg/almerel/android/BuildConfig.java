package gg.almerel.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "gg.almerel.android.foundation";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.7.14-beta";
  public static final int VERSION_CODE = 45;
  public static final boolean KOLO_VALIDATE_FERRY = false;
  public static final boolean KOLO_VALIDATE_ALL_REGIONS = false;
  public static final boolean KOLO_VALIDATE_NUZLOCKE = false;
  public static final String KOLO_VALIDATION_PREFIX = "";
}
