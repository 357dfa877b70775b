/*
 * Holds static, mutable values shared across the program, each starting from a fixed default.
 */
package com.eldatia.core;

/**
 * Global data
 *
 */
public class G {
  public static String username = "unknown";
  public static String APP_PACKAGE = "unknown";
  public static String APP_VERSION = "unknown";
  public static String FILES_PATH;
  public static String TraceVersion = "0.2.0";
  public static String URL = "http://trace.nullwire.com/collect/";
  public static String additionalInfo = "";
}
