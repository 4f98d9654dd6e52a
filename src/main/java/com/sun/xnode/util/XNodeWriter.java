/*
 * Serializes XNodes into the text form XNodeStoreImpl stores: an xnode:Envelope start tag carrying
 * id, owner and stamps as namespaced attributes, the content through an identity Transformer, then
 * the end tag, all on one Writer. The Node overload writes any DOM node alone; UDDIStore.save uses
 * it to turn content into text before storing.
 */
package com.sun.xnode.util;

import com.sun.xnode.XNode;
import com.sun.xnode.XNodeException;
import com.sun.xnode.XNodeState;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes an XNode as its envelope with the content inside, or a DOM node.
 */
public class XNodeWriter implements Constants {

  private Writer out;

  public XNodeWriter(Writer out) {
    this.out = out;
  }

  public void serialize(XNode xnode) throws XNodeException {
    try {
      out.write("<xnode:Envelope xmlns:xnode=\"" + XNode.XMLNS_uri + "\" xnode:id=\"" + attr(xnode.getId())
                + "\" xnode:owner=\"" + attr(xnode.getOwner()) + "\" xnode:created=\"" + attr(xnode.getCreated())
                + "\" xnode:modified=\"" + attr(xnode.getModified()) + "\">" + NL);
      // The content goes through the Node overload into the same Writer, between the two tags.
      serialize(xnode.getContent());
      out.write(NL + "</xnode:Envelope>" + NL);
      // Only the envelope form flushes; the Node overload leaves flushing to its caller.
      out.flush();
    } catch (IOException e) {
      throw new XNodeException(XNodeState.XML_PROCESSING, e.toString());
    }
  }

  public void serialize(Node node) throws XNodeException {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      // No XML declaration, so the output can sit inside the envelope as a child.
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      t.transform(new DOMSource(node), new StreamResult(out));
    } catch (Exception e) {
      throw new XNodeException(XNodeState.XML_PROCESSING, e.toString());
    }
  }

  private String attr(String s) {
    // & is replaced first so the entities added for < and double quotes are not escaped again;
    // a<"b becomes a&lt;&quot;b.
    return (s == null) ? "" : s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
  }
}
