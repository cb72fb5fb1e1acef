package com.renrivio.app;

public final class BuildConfig {
    public static final String DEFAULT_BASE_URL = "https://gym-portal.example/";
    public static final String ALLOWED_HOSTS = "gym-portal.example,www.gym-portal.example";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.RenriVio.app.debug";
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "2.6-debug";
    public static final String BUILD_TYPE = "debug";
}
