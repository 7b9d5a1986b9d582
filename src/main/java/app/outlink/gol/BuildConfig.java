package app.outlink.gol;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.outlink.gol";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 390;
    public static final String VERSION_NAME = "1.0.0.340 - 06/12/2024";
}
