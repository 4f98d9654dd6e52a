// Stand-in for the Xindice database, written for this project: XPath 1.0 over the resources.
package org.apache.xindice.client.xmldb;

import java.util.Hashtable;
import java.util.Iterator;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XPathQueryService;

public class XPathQueryServiceImpl implements XPathQueryService, NamespaceContext {
  private CollectionImpl coll;
  private final Hashtable namespaces = new Hashtable();

  XPathQueryServiceImpl(CollectionImpl coll) { this.coll = coll; }

  public String getName() { return "XPathQueryService"; }

  public String getVersion() { return "1.0"; }

  public void setCollection(Collection c) { coll = (CollectionImpl) c; }

  public String getProperty(String name) { return null; }

  public void setProperty(String name, String value) { }

  public void setNamespace(String prefix, String uri) { namespaces.put(prefix, uri); }

  public String getNamespace(String prefix) { return (String) namespaces.get(prefix); }

  public void removeNamespace(String prefix) { namespaces.remove(prefix); }

  public void clearNamespaces() { namespaces.clear(); }

  public String getNamespaceURI(String prefix) {
    String uri = getNamespace(prefix);
    return uri == null ? "" : uri;
  }

  public String getPrefix(String uri) { throw new UnsupportedOperationException(); }

  public Iterator getPrefixes(String uri) { throw new UnsupportedOperationException(); }

  public ResourceSet query(String xpath) throws XMLDBException {
    ResourceSet set = new ResourceSetImpl();
    String[] ids = coll.listResources();
    for (int i = 0; i < ids.length; i++) query(ids[i], xpath, set);
    return set;
  }

  public ResourceSet queryResource(String id, String xpath) throws XMLDBException {
    ResourceSet set = new ResourceSetImpl();
    query(id, xpath, set);
    return set;
  }

  private void query(String id, String xpath, ResourceSet set) throws XMLDBException {
    XMLResource r = (XMLResource) coll.getResource(id);
    if (r == null) throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, id);
    Document doc = (Document) r.getContentAsDOM();
    XPath xp = XPathFactory.newInstance().newXPath();
    xp.setNamespaceContext(this);
    try {
      XPathExpression e = xp.compile(xpath);
      NodeList nodes;
      try {
        nodes = (NodeList) e.evaluate(doc, XPathConstants.NODESET);
      } catch (XPathExpressionException notNodes) {
        set.addResource(new XMLResourceImpl(coll, id, e.evaluate(doc)));
        return;
      }
      for (int i = 0; i < nodes.getLength(); i++) {
        Node n = nodes.item(i);
        boolean tree = n.getNodeType() == Node.ELEMENT_NODE || n.getNodeType() == Node.DOCUMENT_NODE;
        // Each result here is the bare node text, with the source document's id as its id; Xindice
        // marks each result element with the source collection and key in its own namespace, which
        // this stub does not add.
        set.addResource(new XMLResourceImpl(coll, id, tree ? XMLResourceImpl.serialize(n) : n.getNodeValue()));
      }
    } catch (XPathExpressionException e) {
      throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.toString(), e);
    }
  }
}
