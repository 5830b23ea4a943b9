package com.renvino.connectandroidclient;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.Android.ExampleSchool";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ExampleSchool";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "3.22";
  public static final boolean CHURCH_CONNECT = false;
  public static final boolean PARISH_CONNECT = false;
  public static final boolean K_12_SCHOOL_CONNECT = false;
  public static final boolean TEST_CHURCH_CONNECT = false;
  public static final boolean TEST_PARISH_CONNECT = false;
  public static final boolean TEST_K_12_SCHOOL_CONNECT = false;
  public static final boolean TEST_CATHOLIC_EDUCATION_CONNECT = false;
  public static final boolean CATHOLIC_EDUCATION_CONNECT = true;
}
