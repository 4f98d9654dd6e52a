/*
 * Checked exception whose message is its XNodeState name, a colon and the detail.
 */
package com.sun.xnode;

public class XNodeException extends Exception {

  public XNodeException(XNodeState state, String message) {
    super(state + ": " + message);
  }
}
