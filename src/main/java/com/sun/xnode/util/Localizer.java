/*
 * Looks up texts by key in one resource bundle, optionally filling a single placeholder.
 */
package com.sun.xnode.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of com/sun/xnode/util/LocalStrings.properties.
 */
public class Localizer {

  /**
   * Loaded once when the class initializes, so a missing bundle makes loading the class fail.
   */
  private static ResourceBundle bundle = ResourceBundle.getBundle("com.sun.xnode.util.LocalStrings");

  public static String localize(String key) {
    return bundle.getString(key);
  }

  public static String localize(String key, String arg) {
    // arg fills placeholder {0} of the looked-up pattern.
    return MessageFormat.format(bundle.getString(key), new Object[] { arg });
  }
}
