package com.sun.registry_server.base;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A UDDI version 2 message or part of one that can be written as a DOM
 * document whose root is in the UDDI namespace.
 **/

public abstract class UDDIObject {

    public static final String UDDI_NAMESPACE = "urn:uddi-org:api_v2" ;

    public abstract Document toDOM() ;

    /**
      * Returns a new document whose root element is <code>name</code> in
      * the UDDI namespace, holding <code>text</code> when it is not null.
      */
    public static Document newDocument(String name, String text) {

        try {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance() ;
            factory.setNamespaceAware(true) ;
            Document document = factory.newDocumentBuilder().newDocument() ;
            Element root = document.createElementNS(UDDI_NAMESPACE, name) ;
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", UDDI_NAMESPACE) ;
            document.appendChild(root) ;

            if (text != null)
                root.appendChild(document.createTextNode(text)) ;

            return document ;

        } catch (Exception exception) {

            throw new IllegalStateException(exception.toString()) ;

        }

    }

}
