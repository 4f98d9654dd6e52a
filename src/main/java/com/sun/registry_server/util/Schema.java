package com.sun.registry_server.util;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.base.UDDIObject;
import com.sun.registry_server.response.Errno;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Node;

/**
 * Validates the UDDI message in the body of a SOAP message against the UDDI
 * version 2 schema, read from a file of the given path or from the class path.
 **/

public class Schema {

    private static final Hashtable schemas = new Hashtable() ;

    private javax.xml.validation.Schema schema = null ;

    public Schema(String schemaFile) throws SOAPFaultException {

        synchronized (schemas) {

            schema = (javax.xml.validation.Schema) schemas.get(schemaFile) ;

            if (schema == null) {

                try {

                    File file = new File(schemaFile) ;
                    URL url = file.exists() ? file.toURI().toURL()
                      : Schema.class.getClassLoader().getResource(schemaFile) ;
                    schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(url) ;
                    schemas.put(schemaFile, schema) ;

                } catch (Exception exception) {

                    throw new SOAPFaultException("Server", "Schema: " + schemaFile + ": " +
                      exception.toString(), Errno.E_FATALERROR, "Schema(...)") ;

                }

            }

        }

    }

    /**
      * Validates the first element of the body when it is in the UDDI
      * namespace; other messages, such as faults, pass.
      */
    public void validate(SOAPMessage message) throws SOAPFaultException {

        try {

            Iterator elements = message.getSOAPBody().getChildElements() ;

            while (elements.hasNext()) {

                Node node = (Node) elements.next() ;

                if (node.getNodeType() == Node.ELEMENT_NODE) {

                    if (UDDIObject.UDDI_NAMESPACE.equals(node.getNamespaceURI()))
                        schema.newValidator().validate(new DOMSource(node)) ;

                    return ;

                }

            }

        } catch (Exception exception) {

            throw new SOAPFaultException("Client", "Schema.validate(...): " +
              exception.getMessage(), Errno.E_FATALERROR, exception.toString()) ;

        }

    }

}
