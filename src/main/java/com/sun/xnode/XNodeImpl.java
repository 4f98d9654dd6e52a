/*
 * Holds the five parts of one XNode exactly as given to the constructor and returns them
 * unchanged; nothing is checked, so any of them may be null.
 */
package com.sun.xnode;

import org.w3c.dom.Element;

public class XNodeImpl implements XNode {

  private String id, owner, created, modified;
  private Element content;

  public XNodeImpl(String id, String owner, String created, String modified, Element content) {
    this.id = id;
    this.owner = owner;
    this.created = created;
    this.modified = modified;
    this.content = content;
  }

  public String getId() { return id; }
  public String getOwner() { return owner; }
  public String getCreated() { return created; }
  public String getModified() { return modified; }
  public Element getContent() { return content; }
}
