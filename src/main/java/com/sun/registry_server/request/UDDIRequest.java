package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.base.UDDIObject;
import com.sun.registry_server.response.Errno;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A UDDI request: its DOM element, read by local name, and the operation
 * that carries it out on the directory.
 **/

public abstract class UDDIRequest {

    protected Element request = null ;

    private boolean publish = false ;

    /**
      * @param request the request element
      * @param publish whether the request is a publisher request, which
      * carries the authInfo of a live token
      */
    protected UDDIRequest(Node request, boolean publish) {

        this.request = (Element) request ;
        this.publish = publish ;

    }

    /**
      * Starts an empty request <code>name</code>, to be filled by the caller.
      */
    protected UDDIRequest(String name, boolean publish) {

        this(UDDIObject.newDocument(name, null).getDocumentElement(), publish) ;
        request.setAttribute("generic", "2.0") ;

    }

    public boolean isPublish() {
        return publish ;
    }

    public String getAuthInfo() {
        return getText(request, "authInfo") ;
    }

    /**
      * Carries out the request.
      *
      * @param publisher the userID of the token's account for a publisher
      * request, else null
      */
    public abstract UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException ;

    protected void add(UDDIObject object) {

        request.appendChild(request.getOwnerDocument().
          importNode(object.toDOM().getDocumentElement(), true)) ;

    }

    /**
      * Appends a new UDDI element <code>name</code> holding <code>text</code> to <code>parent</code>.
      */
    public static Element add(Element parent, String name, String text) {

        Element child = parent.getOwnerDocument().createElementNS(UDDIObject.UDDI_NAMESPACE, name) ;
        child.setTextContent(text) ;
        return (Element) parent.appendChild(child) ;

    }

    /**
      * The texts of the request's child elements <code>name</code>, such as keys.
      */
    protected Vector getTexts(String name) {

        Vector texts = new Vector() ;
        Vector children = getChildren(request, name) ;

        for (int i = 0; i < children.size(); i++)
            texts.add(getText((Element) children.get(i))) ;

        return texts ;

    }

    /**
      * The child elements of <code>parent</code> with the local name
      * <code>name</code>, or all of them when <code>name</code> is null.
      */
    public static Vector getChildren(Element parent, String name) {

        Vector children = new Vector() ;

        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {

            if (node.getNodeType() == Node.ELEMENT_NODE &&
                (name == null || name.equals(node.getLocalName())))
                children.add(node) ;

        }

        return children ;

    }

    public static Element getChild(Element parent, String name) {

        Vector children = getChildren(parent, name) ;
        return children.isEmpty() ? null : (Element) children.get(0) ;

    }

    /**
      * The trimmed text of the first child <code>name</code>, null when missing.
      */
    public static String getText(Element parent, String name) {

        Element child = getChild(parent, name) ;
        return (child == null) ? null : getText(child) ;

    }

    public static String getText(Element element) {
        return element.getTextContent().trim() ;
    }

    /**
      * A Client fault with the UDDI error number <code>errno</code>.
      */
    public static SOAPFaultException fault(int errno, String detail) {

        return new SOAPFaultException("Client",
          new StringBuffer().append(Errno.getErrCode(errno)).append(": ").
            append(detail).toString(), errno, detail) ;

    }

}
