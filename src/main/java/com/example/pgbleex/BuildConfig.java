package com.example.pgbleex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tratagroup.irxretailerdemo";
  public static final String BUILD_TYPE = "demo";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.6";
  public static final boolean DebugMode = true;
  public static final String AUTH_TOKEN = "06d6d98f2d842fcf1fcd42a2462799535670ae0682435755a6afaefd1f5b2251f5c2bf833d1c1d14e516c30072a4b52c504fb717f4c4031ce0a48842";
  public static final String MYAPPURL = "http://service.example/api/app/";
  public static final String ORDERURL = "https://orders.example/api/OrderService.svc/";
}
