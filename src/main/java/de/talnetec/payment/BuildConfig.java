package de.talnetec.payment;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.talnetec.payment";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 1000;
  public static final String VERSION_NAME = "1.0.0";
  public static final String BASE_SERVER_URL = "https://apiproxy.vendor.example/api";
  public static final String BASIC_AUTH = "";
  public static final boolean DEBUG_LIBRARY = false;
  public static final String JAVA_BASE_SERVER_URL = "https://backend.vendor.example/api";
  public static final String LOGGING_URL = "https://fapi.vendor.example";
}
