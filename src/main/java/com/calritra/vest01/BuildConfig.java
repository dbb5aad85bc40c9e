package com.calritra.vest01;

public final class BuildConfig {
  /** 推广渠道 */
  public static final String CHANNEL = "designatedDriverSoftware";
  /** Whether it is a debug build type */
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.qilinyundaijia.djrj";
  /**
   * 应用名称
   */
  public static final String NAME = "\u4ee3\u9a7e\u8f6f\u4ef6";
  /**
   * 当前项目的版本
   */
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  /** Build type label. */
  public static final String BUILD_TYPE = "release";
  /** Whether debug logging is enabled */
  public static final boolean LOG_DEBUG = false;
  public static final String FLAVOR = "djrj";
}
