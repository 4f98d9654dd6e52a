/*
 * Reports to System.err, putting a WARNING, ERROR or FATAL ERROR label before each text; the
 * parse-exception forms add the position first. XNodeStoreImpl uses message only when verbose.
 */
package com.sun.xnode.util;

import org.xml.sax.SAXParseException;

/**
 * Writes messages, warnings and errors to System.err.
 */
public class ErrorHandler {

  public void message(String message) {
    System.err.println(message);
  }

  public void warning(String message) {
    System.err.println("WARNING: " + message);
  }

  public void warning(SAXParseException spe) {
    warning(where(spe));
  }

  public void error(String message) {
    System.err.println("ERROR: " + message);
  }

  public void error(Exception e) {
    // The exception's class name precedes its message, so a null message still shows the kind of
    // failure.
    error(e.getClass().getName() + ": " + e.getMessage());
  }

  public void error(SAXParseException spe) {
    error(where(spe));
  }

  public void fatalError(String message) {
    System.err.println("FATAL ERROR: " + message);
  }

  /**
   * For example line=3, col=7; then the parser's message.
   */
  private String where(SAXParseException spe) {
    return "line=" + spe.getLineNumber() + ", col=" + spe.getColumnNumber() + "; " + spe.getMessage();
  }
}
