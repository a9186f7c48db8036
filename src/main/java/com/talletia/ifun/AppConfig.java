/*
 * Fixed build settings as static constants: flags, build type, package, version, channel, project
 * id and server base address.
 */
package com.talletia.ifun;

public final class AppConfig {

    public static final boolean IS_DEBUG = false;

    /**
     * 构建类型
     */
    public static final String BUILD_TYPE = "release";
    public static final String PACKAGE_NAME = "com.talletia.ifun";
    public static final int VERSION_CODE = 52;
    public static final String VERSION_NAME = "4.2.2";

    public static final String CHANNEL_NAME = "yingyongbao";

    public static final String CLOSE_STATE = "CLOSE";

    public static final String PROJECT_ID = "tuituioss";

    public static final String BASE_URL = "http://www.server.example/app/";

    /**
     * Set through a method call, so unlike IS_DEBUG it is not a compile-time constant.
     */
    public static final boolean IS_ENABLED = Boolean.parseBoolean("false");
}
