package com.pelnorex.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.pelnorex.app";
    public static final String BUILD_TYPE = "release";
    public static final String UPDATE_ALLOWED_DOWNLOAD_HOSTS = "gitee.com,raw.giteeusercontent.com,foruda.gitee.com";
    public static final String UPDATE_DOWNLOAD_BASE_URL = "https://gitee.com/example-owner/example-app/releases/download/";
    public static final String UPDATE_MANIFEST_URL = "https://gitee.com/example-owner/example-app/raw/main/channels/staging/android-latest.json";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "0.1.3";
}
