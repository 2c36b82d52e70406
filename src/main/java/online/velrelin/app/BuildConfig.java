package online.velrelin.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "online.velrelin.app";
    public static final int VERSION_CODE = 61;
    public static final String VERSION_NAME = "1.3.0";
}
