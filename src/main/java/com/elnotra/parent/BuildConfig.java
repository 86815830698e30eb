package com.elnotra.parent;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.elnotra.parent";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.0.1";
    public static final int VERSION_CODE = 2;
    public static final String DEFAULT_API_BASE_URL = "https://parent-api.example";
}
