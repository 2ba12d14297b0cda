package dev.aon.avatar;

/**
 * 빌드 시점에 확정되는 상수 모음.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "dev.aon.avatar.debug";
    public static final String BUILD_TYPE = "debug";

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /** 앱이 연결하는 API 서버 origin. */
    public static final String API_URL = "https://api.example";

    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "0.2.5-prototype";
}
