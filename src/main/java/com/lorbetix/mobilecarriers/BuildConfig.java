package com.lorbetix.mobilecarriers;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lorbetix.mobilecarrierspro";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "mobilecarrierspro";
    public static final int VERSION_CODE = 522;
    public static final String VERSION_NAME = "1.73";
    public static final boolean PRO = true;
}
