package xyz.dalnozo.app;

/**
 * Build-time application constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "example.shop.app.next.gridpreview";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 85;
    public static final String VERSION_NAME = "3.19.50";
    // Base origin for API requests.
    public static final String API_ORIGIN = "https://shop.example";
}
