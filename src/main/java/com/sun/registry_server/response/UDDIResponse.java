package com.sun.registry_server.response;

import com.sun.registry_server.base.UDDIObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A UDDI answer: a root element with <code>generic="2.0"</code> and the
 * operator, to which the request adds the stored elements it answers with.
 **/

public class UDDIResponse extends UDDIObject {

    private Document document = null ;

    public UDDIResponse(String name, String operator) {

        document = newDocument(name, null) ;
        getRoot().setAttribute("generic", "2.0") ;
        getRoot().setAttribute("operator", operator) ;

    }

    /**
      * The dispositionReport answering a request that succeeded.
      */
    public static UDDIResponse success(String operator) {

        UDDIResponse response = new UDDIResponse("dispositionReport", operator) ;
        Element result = response.add(response.getRoot(), "result") ;
        result.setAttribute("errno", String.valueOf(Errno.E_SUCCESS)) ;
        response.add(result, "errInfo").setAttribute("errCode", Errno.getErrCode(Errno.E_SUCCESS)) ;
        return response ;

    }

    public Element getRoot() {
        return document.getDocumentElement() ;
    }

    /**
      * Appends a new UDDI element <code>name</code> to <code>parent</code>.
      */
    public Element add(Element parent, String name) {
        return (Element) parent.appendChild(document.createElementNS(UDDI_NAMESPACE, name)) ;
    }

    /**
      * Appends a copy of <code>node</code> to <code>parent</code>.
      */
    public Element add(Element parent, Node node) {
        return (Element) parent.appendChild(document.importNode(node, true)) ;
    }

    public Document toDOM() {
        return document ;
    }

}
