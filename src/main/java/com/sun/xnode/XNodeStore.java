/*
 * Contract for keeping XNodes, each an id, owner, two timestamps and a content element, in named
 * collections under one root. Collection and node calls take the collection id first and report
 * every failure as an XNodeException.
 */
package com.sun.xnode;

import java.util.Iterator;

import org.xmldb.api.base.Collection;

/**
 * A store of XNodes kept in collections of an XML:DB database.
 */
public interface XNodeStore {

  void connect(int timeoutSeconds) throws XNodeException;
  void disconnect() throws XNodeException;
  boolean isConnected();
  void setNamespace(String prefix, String uri) throws XNodeException;
  Iterator getCollections() throws XNodeException;
  Collection getCollection(String cid) throws XNodeException;
  void createCollection(String cid, boolean exclusive) throws XNodeException;
  void deleteCollection(String cid) throws XNodeException;
  Iterator getCollectionIndex(String cid) throws XNodeException;
  XNode addXNode(String cid, String nid, String owner, String xml) throws XNodeException;
  XNode modifyXNode(String cid, String nid, String owner, String xml) throws XNodeException;
  XNode getXNode(String cid, String nid) throws XNodeException;
  void deleteXNode(String cid, String nid) throws XNodeException;
  /**
   * Yields the ids of matching nodes; the implementation returns null instead of an empty iterator
   * when nothing matches.
   */
  Iterator queryXNode(String cid, String xpath) throws XNodeException;
}
