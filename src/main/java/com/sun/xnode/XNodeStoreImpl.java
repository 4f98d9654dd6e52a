/*
 * Stores each XNode as an XML resource, named by its id, in a child collection of a root
 * collection reached through the XML:DB DatabaseManager. connect registers the driver once per JVM
 * and opens the root; every collection or node call goes through root(), so it fails with a
 * DATABASE XNodeException before connect succeeds and after disconnect. Writes wrap the content in
 * an envelope with XNodeWriter and store that text; reads parse the text back and rebuild an
 * XNodeImpl from the envelope's xnode attributes. XMLDBExceptions become DATABASE XNodeExceptions
 * through dbError.
 */
package com.sun.xnode;

import com.sun.xnode.util.ErrorHandler;
import com.sun.xnode.util.Localizer;
import com.sun.xnode.util.XNodeWriter;
import com.sun.xnode.util.XmlProcessor;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.CollectionManagementService;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XPathQueryService;

/**
 * XNodeStore over an XML:DB database: a collection of the root collection
 * holds each XNode as the resource named by its id, its text the envelope.
 */
public class XNodeStoreImpl implements XNodeStore {

  /**
   * Shared by all instances and locked in connect, so each driver class name is registered with
   * DatabaseManager at most once per JVM.
   */
  private static Hashtable registered = new Hashtable();  // driver classes registered in this JVM

  private ErrorHandler er;
  private boolean verbose;
  /**
   * Defaults used when setDriver and setRoot are not called; both values are read only by the next
   * connect.
   */
  private String driver = "org.apache.xindice.client.xmldb.DatabaseImpl";
  private String rootURI = "xmldb:xindice-embed:///db";
  private Collection root = null;
  /**
   * Prefix-to-URI bindings handed to the XPath service on every queryXNode; setting a prefix again
   * replaces its URI.
   */
  private Hashtable namespaces = new Hashtable();

  /**
   * settings bit 1 = verbose. Content is parsed with XmlProcessor.toDocument
   * (namespace aware), so the processor is not needed.
   */
  public XNodeStoreImpl(ErrorHandler errorhandler, XmlProcessor xp, int settings)
      throws Exception {
    er = errorhandler;
    // Only bit 1 is read: settings 1 or 3 turn verbose on, 2 leaves it off; verbose only adds a
    // message after connecting.
    verbose = ((settings & 1) == 1);
  }

  public void setDriver(String className) throws XNodeException {
    driver = className;
  }

  public void setRoot(String xmldbSchema, String xindiceSchema, String hostPort,
                      String service, String rootCollection) throws XNodeException {
    rootURI = xmldbSchema + ":" + xindiceSchema + "://" + hostPort + service + "/" + rootCollection;
  }

  public void connect(int timeoutSeconds) throws XNodeException {
    try {
      synchronized (registered) {
        // Check and register run under one lock so two threads connecting at once cannot register
        // the same driver twice.
        if (registered.get(driver) == null) {
          DatabaseManager.registerDatabase((Database) Class.forName(driver).newInstance());
          registered.put(driver, driver);
        }
      }
      root = DatabaseManager.getCollection(rootURI);
    } catch (Exception e) {
      // Any failure to load, instantiate or register the driver, or to open the root, becomes one
      // DATABASE error naming the URI and driver.
      throw new XNodeException(XNodeState.DATABASE, "unable to connect to '" + rootURI
                               + "' with driver " + driver + ": " + e);
    }
    // A null root without an exception is reported as NOT_FOUND rather than DATABASE.
    if (root == null)
      throw new XNodeException(XNodeState.NOT_FOUND, "no root collection '" + rootURI + "'");
    if (verbose) er.message("connected to '" + rootURI + "'");
  }

  public void disconnect() throws XNodeException {
    try {
      // The finally clears root even when close fails, so isConnected turns false and later calls
      // fail with not connected.
      if (root != null) root.close();
    } catch (XMLDBException e) { throw dbError("disconnect", e);
    } finally { root = null; }
  }

  public boolean isConnected() {
    return root != null;
  }

  public void setNamespace(String prefix, String uri) throws XNodeException {
    namespaces.put(prefix, uri);
  }

  public Iterator getCollections() throws XNodeException {
    try {
      return Arrays.asList(root().listChildCollections()).iterator();
    } catch (XMLDBException e) { throw dbError("list collections", e); }
  }

  public Collection getCollection(String cid) throws XNodeException {
    try {
      return root().getChildCollection(cid);
    } catch (XMLDBException e) { throw dbError("open collection '" + cid + "'", e); }
  }

  public void createCollection(String cid, boolean exclusive) throws XNodeException {
    // Creating an existing collection is a no-op unless exclusive, which gives EXISTS.
    if (getCollection(cid) != null) {
      if (exclusive)
        throw new XNodeException(XNodeState.EXISTS, "collection '" + cid + "' exists");
      return;
    }
    try {
      manager().createCollection(cid);
    } catch (XMLDBException e) { throw dbError("create collection '" + cid + "'", e); }
  }

  public void deleteCollection(String cid) throws XNodeException {
    // Called only for its check: a missing collection throws NOT_FOUND before the manager is asked
    // to remove it.
    collection(cid);
    try {
      manager().removeCollection(cid);
    } catch (XMLDBException e) { throw dbError("delete collection '" + cid + "'", e); }
  }

  public Iterator getCollectionIndex(String cid) throws XNodeException {
    try {
      return Arrays.asList(collection(cid).listResources()).iterator();
    } catch (XMLDBException e) { throw dbError("index collection '" + cid + "'", e); }
  }

  public XNode addXNode(String cid, String nid, String owner, String xml) throws XNodeException {
    Collection col = collection(cid);
    // Refuses to overwrite: an existing id gives EXISTS, which is why UDDIStore.save calls
    // getXNode first and picks modifyXNode for existing nodes.
    if (resource(col, nid) != null)
      throw new XNodeException(XNodeState.EXISTS, "node '" + nid + "' exists in collection '" + cid + "'");
    // One stamp serves as both created and modified for a new node.
    String now = timeStamp();
    return store(col, new XNodeImpl(nid, owner, now, now, unwrap(xml)));
  }

  public XNode modifyXNode(String cid, String nid, String owner, String xml) throws XNodeException {
    Collection col = collection(cid);
    // The old node is read back only to keep its created stamp; owner and content are replaced and
    // modified is set to now.
    XNode old = getXNode(cid, nid);
    if (old == null)
      throw new XNodeException(XNodeState.NOT_FOUND, "no node '" + nid + "' in collection '" + cid + "'");
    return store(col, new XNodeImpl(nid, owner, old.getCreated(), timeStamp(), unwrap(xml)));
  }

  public XNode getXNode(String cid, String nid) throws XNodeException {
    // A missing node gives null here, while modifyXNode and deleteXNode turn the same case into
    // NOT_FOUND.
    Resource res = resource(collection(cid), nid);
    if (res == null) return null;
    try {
      // The stored text is the envelope written by store, so id, owner and stamps come from its
      // xnode-namespaced attributes and the content is its first child element.
      Element env = XmlProcessor.toDocument((String) res.getContent()).getDocumentElement();
      return new XNodeImpl(env.getAttributeNS(XNode.XMLNS_uri, "id"),
                           env.getAttributeNS(XNode.XMLNS_uri, "owner"),
                           env.getAttributeNS(XNode.XMLNS_uri, "created"),
                           env.getAttributeNS(XNode.XMLNS_uri, "modified"), content(env));
    } catch (XMLDBException e) { throw dbError("read node '" + nid + "'", e); }
  }

  public void deleteXNode(String cid, String nid) throws XNodeException {
    Collection col = collection(cid);
    Resource res = resource(col, nid);
    if (res == null)
      throw new XNodeException(XNodeState.NOT_FOUND, "no node '" + nid + "' in collection '" + cid + "'");
    try {
      col.removeResource(res);
    } catch (XMLDBException e) { throw dbError("delete node '" + nid + "'", e); }
  }

  public Iterator queryXNode(String cid, String xpath) throws XNodeException {
    Collection col = collection(cid);
    try {
      XPathQueryService qs = (XPathQueryService) col.getService("XPathQueryService", "1.0");
      // Every setNamespace binding is passed to the query service before the query runs, so
      // prefixes used in xpath must be registered beforehand.
      for (Enumeration e = namespaces.keys(); e.hasMoreElements(); ) {
        String prefix = (String) e.nextElement();
        qs.setNamespace(prefix, (String) namespaces.get(prefix));
      }
      Vector ids = new Vector();
      // One resource can match several times, so ids are kept once in first-hit order; hits in A,
      // A, B give A, B.
      for (ResourceIterator ri = qs.query(xpath).getIterator(); ri.hasMoreResources(); ) {
        String id = ((XMLResource) ri.nextResource()).getDocumentId();
        if (! ids.contains(id)) ids.add(id);
      }
      // An empty result is returned as null, which UDDIStore.find tests before iterating.
      return ids.isEmpty() ? null : ids.iterator();
    } catch (XMLDBException e) { throw dbError("query '" + xpath + "' in collection '" + cid + "'", e); }
  }

  private Collection root() throws XNodeException {
    // Single guard that makes collection and node operations fail with DATABASE while not
    // connected.
    if (root == null) throw new XNodeException(XNodeState.DATABASE, "not connected");
    return root;
  }

  private Collection collection(String cid) throws XNodeException {
    Collection col = getCollection(cid);
    if (col == null) throw new XNodeException(XNodeState.NOT_FOUND, "no collection '" + cid + "'");
    return col;
  }

  private CollectionManagementService manager() throws XMLDBException, XNodeException {
    return (CollectionManagementService) root().getService("CollectionManagementService", "1.0");
  }

  /**
   * A null resource is the does-not-exist signal that addXNode, getXNode and deleteXNode act on.
   */
  private Resource resource(Collection col, String nid) throws XNodeException {
    try {
      return col.getResource(nid);
    } catch (XMLDBException e) { throw dbError("read node '" + nid + "'", e); }
  }

  private XNode store(Collection col, XNode xnode) throws XNodeException {
    StringWriter sw = new StringWriter();
    // The envelope is serialized before any database call, so an XML failure leaves the collection
    // untouched.
    new XNodeWriter(sw).serialize(xnode);
    try {
      // Creating a resource under the node id and storing it replaces any resource of that id,
      // which is how modifyXNode overwrites.
      Resource res = col.createResource(xnode.getId(), XMLResource.RESOURCE_TYPE);
      res.setContent(sw.toString());
      col.storeResource(res);
      return xnode;
    } catch (XMLDBException e) { throw dbError("store node '" + xnode.getId() + "'", e); }
  }

  /**
   * The content element of xml: its root, or the first child element of an envelope.
   */
  private Element unwrap(String xml) throws XNodeException {
    // Accepting an envelope lets callers pass bare content or text XNodeWriter produced; only the
    // content element is kept, and store builds a fresh envelope from the new id, owner and
    // stamps.
    Element e = XmlProcessor.toDocument(xml).getDocumentElement();
    return (XNode.XMLNS_uri.equals(e.getNamespaceURI()) && "Envelope".equals(e.getLocalName()))
           ? content(e) : e;
  }

  private Element content(Element env) throws XNodeException {
    // Text between the tags, such as the line breaks XNodeWriter writes, is skipped; the first
    // child element is the content, and an envelope with none is an XML_PROCESSING error.
    for (Node n = env.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
    throw new XNodeException(XNodeState.XML_PROCESSING, "envelope without content");
  }

  private String timeStamp() {
    // The date pattern is read from the localized bundle on each call; a missing key makes the
    // bundle throw MissingResourceException.
    SimpleDateFormat f = new SimpleDateFormat(Localizer.localize("R015"));
    // Stamps are formatted in UTC so they do not depend on the server's default zone.
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date());
  }

  private XNodeException dbError(String what, XMLDBException e) {
    // The message carries the XML:DB errorCode and vendorErrorCode next to the action that failed.
    return new XNodeException(XNodeState.DATABASE, "unable to " + what + ": XMLDBException "
                              + e.errorCode + "/" + e.vendorErrorCode + " " + e.getMessage());
  }
}
