package com.allara.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.konsolru.hrm.rustore";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hrm-rustore";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String SENTRY_DSN = "https://PUBLIC_KEY_PLACEHOLDER@sentry.example/26";
  public static final double SENTRY_TRACES_SAMPLE_RATE = 0.1;
  public static final double SENTRY_ERROR_SAMPLE_RATE = 1.0;
  public static final String SENTRY_PROXY_HOST = "";
  public static final String SENTRY_PROXY_PORT = "";
  public static final boolean SENTRY_DEBUG = false;
  public static final boolean SENTRY_SEND_DEFAULT_PII = false;
  public static final String SENTRY_ENVIRONMENT = "production";
  public static final String APPLICATION_NAME = "KonsolHRM";
  public static final String STORE = "rustore";
}
