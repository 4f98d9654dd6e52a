package com.sun.registry_server.store;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.base.UDDIObject;
import com.sun.registry_server.common.UDDIConstants;
import com.sun.registry_server.response.Errno;
import com.sun.registry_server.util.SimpleObjectPool;
import com.sun.xnode.XNode;
import com.sun.xnode.XNodeStoreImpl;
import com.sun.xnode.util.XNodeWriter;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps UDDI entities as XNodes in a collection of the XML node store, on a
 * connection taken from the pool and put back by <code>close</code>.
 * A businessEntity, with its services and bindings, is the node
 * <code>uuid:</code> + businessKey; a tModel the node named by its key; a
 * publisherAssertion the node <code>uuid:</code> + a new key.
 **/

public class UDDIStore {

    protected String collection = null ;

    private XNodeStoreImpl connection = null ;

    public UDDIStore() {
        this(UDDIConstants.getCollectionId()) ;
    }

    protected UDDIStore(String collection) {
        this.collection = collection ;
    }

    protected XNodeStoreImpl connection() throws SOAPFaultException {

        if (connection == null) {

            connection = (XNodeStoreImpl) SimpleObjectPool.get() ;

            if (connection == null)
                throw new SOAPFaultException("Server", "no free database connection",
                  Errno.E_BUSY, "UDDIStore.connection()") ;

        }

        return connection ;

    }

    public void close() {

        if (connection != null)
            SimpleObjectPool.put(connection) ;

        connection = null ;

    }

    public XNode getXNode(String id) throws SOAPFaultException {

        try {

            return connection().getXNode(collection, id) ;

        } catch (SOAPFaultException soapFaultException) {

            throw soapFaultException ;

        } catch (Exception exception) {

            throw failure(exception) ;

        }

    }

    /**
      * The stored element of node <code>id</code>, null when missing.
      */
    public Element get(String id) throws SOAPFaultException {

        XNode xnode = getXNode(id) ;
        return (xnode == null) ? null : xnode.getContent() ;

    }

    /**
      * Stores <code>content</code> as node <code>id</code>, replacing it when it exists.
      */
    public void save(String id, String owner, Element content)
      throws SOAPFaultException {

        try {

            StringWriter xml = new StringWriter() ;
            new XNodeWriter(xml).serialize(content) ;

            if (getXNode(id) == null)
                connection().addXNode(collection, id, owner, xml.toString()) ;
            else
                connection().modifyXNode(collection, id, owner, xml.toString()) ;

        } catch (SOAPFaultException soapFaultException) {

            throw soapFaultException ;

        } catch (Exception exception) {

            throw failure(exception) ;

        }

    }

    public void delete(String id) throws SOAPFaultException {

        try {

            connection().deleteXNode(collection, id) ;

        } catch (SOAPFaultException soapFaultException) {

            throw soapFaultException ;

        } catch (Exception exception) {

            throw failure(exception) ;

        }

    }

    /**
      * The ids of the nodes matching <code>xpath</code>, in which the prefixes
      * <code>uddi</code> and <code>xnode</code> are bound.
      */
    public Vector find(String xpath) throws SOAPFaultException {

        Vector ids = new Vector() ;

        try {

            Iterator found = connection().queryXNode(collection, xpath) ;

            while (found != null && found.hasNext())
                ids.add(found.next()) ;

        } catch (SOAPFaultException soapFaultException) {

            throw soapFaultException ;

        } catch (Exception exception) {

            throw failure(exception) ;

        }

        return ids ;

    }

    /**
      * The stored elements of the nodes matching <code>xpath</code>.
      */
    public Vector findElements(String xpath) throws SOAPFaultException {

        Vector ids = find(xpath) ;
        Vector elements = new Vector() ;

        for (int i = 0; i < ids.size(); i++)
            elements.add(get((String) ids.get(i))) ;

        return elements ;

    }

    public Element getBusiness(String businessKey) throws SOAPFaultException {

        Element business = get("uuid:" + businessKey) ;
        return (business != null && "businessEntity".equals(business.getLocalName())) ? business : null ;

    }

    public Element getTModel(String tModelKey) throws SOAPFaultException {

        Element tModel = get(tModelKey) ;
        return (tModel != null && "tModel".equals(tModel.getLocalName())) ? tModel : null ;

    }

    /**
      * The key of the business holding the element <code>name</code> whose
      * attribute <code>keyName</code> is <code>key</code>, null when none does.
      */
    public String findBusinessKey(String name, String keyName, String key)
      throws SOAPFaultException {

        if (key == null || key.indexOf('"') >= 0)
            return null ;

        Vector ids = find(new StringBuffer().append("/xnode:Envelope/uddi:businessEntity[.//uddi:").
          append(name).append("[@").append(keyName).append("=\"").append(key).
          append("\"]]").toString()) ;

        return ids.isEmpty() ? null : ((String) ids.get(0)).substring("uuid:".length()) ;

    }

    /**
      * The element <code>name</code> whose attribute <code>keyName</code> is
      * <code>key</code> inside <code>root</code>, null when none is.
      */
    public static Element getDescendant(Element root, String name, String keyName, String key) {

        NodeList elements = root.getElementsByTagNameNS(UDDIObject.UDDI_NAMESPACE, name) ;

        for (int i = 0; i < elements.getLength(); i++) {

            if (((Element) elements.item(i)).getAttribute(keyName).equals(key))
                return (Element) elements.item(i) ;

        }

        return null ;

    }

    public static boolean isHidden(Element tModel) {
        return tModel.hasAttributeNS(XNode.XMLNS_uri, "hidden") ;
    }

    /**
      * A new key: an upper-case UUID.
      */
    public static String newKey() {
        return UUID.randomUUID().toString().toUpperCase() ;
    }

    private static SOAPFaultException failure(Exception exception) {

        return new SOAPFaultException("Server", exception.toString(),
          Errno.E_FATALERROR, "UDDIStore") ;

    }

}
