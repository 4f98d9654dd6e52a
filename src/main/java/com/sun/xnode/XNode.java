package com.sun.xnode;

import org.w3c.dom.Element;

/**
 * One stored document: its content element with id, owner and timestamps.
 */
public interface XNode {

  String XMLNS_pfx = "xnode";
  String XMLNS_uri = "http://www.apache.org/xnode/1.0/";

  String getId();
  String getOwner();
  String getCreated();
  String getModified();
  Element getContent();
}
