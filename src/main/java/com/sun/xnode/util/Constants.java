/*
 * Shared line separator from the system property, with newline as fallback.
 */
package com.sun.xnode.util;

public interface Constants {

  String NL = System.getProperty("line.separator", "\n");
}
