// Stand-in for the Xindice database, written for this project: a resource holding XML text.
package org.apache.xindice.client.xmldb;

import java.io.StringReader;
import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class XMLResourceImpl implements XMLResource {
  private final Collection parent;
  private final String id;
  private String content;

  XMLResourceImpl(Collection parent, String id, String content) {
    this.parent = parent;
    this.id = id;
    this.content = content;
  }

  static Document parse(String xml) throws XMLDBException {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (Exception e) {
      throw CollectionImpl.error(e);
    }
  }

  static String serialize(Node node) throws XMLDBException {
    try {
      StringWriter w = new StringWriter();
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      t.transform(new DOMSource(node), new StreamResult(w));
      return w.toString();
    } catch (Exception e) {
      throw CollectionImpl.error(e);
    }
  }

  public Collection getParentCollection() { return parent; }

  public String getId() { return id; }

  public String getDocumentId() { return id; }

  public String getResourceType() { return RESOURCE_TYPE; }

  public Object getContent() { return content; }

  public void setContent(Object value) { content = (String) value; }

  public Node getContentAsDOM() throws XMLDBException { return parse(content); }

  public void setContentAsDOM(Node node) throws XMLDBException { content = serialize(node); }

  /**
   * Both SAX methods always throw NOT_IMPLEMENTED in this stub, and the SAX feature calls below
   * are ignored, although XMLResource defines SAX access to the content.
   */
  public void getContentAsSAX(ContentHandler handler) throws XMLDBException {
    throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
  }

  public ContentHandler setContentAsSAX() throws XMLDBException {
    throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
  }

  public void setSAXFeature(String feature, boolean value) { }

  public boolean getSAXFeature(String feature) { return false; }
}
