/*
 * Fixed set of failure kinds: the private constructor limits instances to the four constants, so
 * identity comparison works, and toString gives the name XNodeException prints.
 */
package com.sun.xnode;

/**
 * The kinds of failure an XNodeException reports.
 */
public class XNodeState {

  public static final XNodeState XML_PROCESSING = new XNodeState("XML processing");
  public static final XNodeState DATABASE = new XNodeState("database");
  public static final XNodeState NOT_FOUND = new XNodeState("not found");
  public static final XNodeState EXISTS = new XNodeState("exists");

  private String name;

  private XNodeState(String name) { this.name = name; }

  public String toString() { return name; }
}
