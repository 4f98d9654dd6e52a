package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.base.UDDIObject;
import com.sun.registry_server.response.Errno;
import com.sun.registry_server.store.UDDIDirectory;
import com.sun.registry_server.store.UDDIStore;
import com.sun.xnode.XNode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What a publishing request changes: the publisher's businesses are checked
 * and loaded once, changed in memory and stored by <code>save</code>, so a
 * refused key leaves the store as it was; and the publisherAssertions.
 **/

class Publication {

    private static final String[] NAMES = { "businessEntity", "businessKey",
      "businessService", "serviceKey", "bindingTemplate", "bindingKey" } ;

    UDDIStore store = null ;

    private String publisher = null ;
    private Hashtable businesses = new Hashtable() ;
    private Vector replaced = new Vector() ;

    Publication(UDDIDirectory directory, String publisher) {

        this.store = directory.getStore() ;
        this.publisher = publisher ;

    }

    /**
      * The node <code>id</code> when it holds an element <code>name</code>, else null.
      */
    private XNode node(String id, String name) throws SOAPFaultException {

        XNode xnode = store.getXNode(id) ;
        return (xnode != null && name.equals(xnode.getContent().getLocalName())) ? xnode : null ;

    }

    /**
      * The element <code>name</code> of node <code>id</code>: E_invalidKeyPassed
      * when there is none, E_userMismatch when it is another publisher's.
      */
    Element owned(String id, String name, String key) throws SOAPFaultException {

        XNode xnode = node(id, name) ;

        if (xnode == null)
            throw UDDIRequest.fault(Errno.E_INVALIDKEYPASSED, key) ;

        if (!publisher.equals(xnode.getOwner()))
            throw UDDIRequest.fault(Errno.E_USERMISMATCH, key) ;

        return xnode.getContent() ;

    }

    /**
      * The publisher's business <code>key</code>, loaded once.
      */
    Element business(String key) throws SOAPFaultException {

        Element business = (Element) businesses.get(key) ;

        if (business == null)
            businesses.put(key, business = owned("uuid:" + key, "businessEntity", key)) ;

        return business ;

    }

    /**
      * The businessService or bindingTemplate <code>name</code> whose
      * <code>keyName</code> is <code>key</code> in one of the publisher's businesses.
      */
    Element find(String name, String keyName, String key) throws SOAPFaultException {

        for (Enumeration loaded = businesses.elements(); loaded.hasMoreElements(); ) {

            Element found = UDDIStore.getDescendant((Element) loaded.nextElement(), name, keyName, key) ;

            if (found != null)
                return found ;

        }

        String businessKey = store.findBusinessKey(name, keyName, key) ;

        if (businessKey == null || businesses.containsKey(businessKey))
            throw UDDIRequest.fault(Errno.E_INVALIDKEYPASSED, key) ;

        return UDDIStore.getDescendant(business(businessKey), name, keyName, key) ;

    }

    /**
      * Readies <code>entity</code> (level 0 businessEntity, 1 businessService,
      * 2 bindingTemplate) and what it nests to go under the parent keyed
      * <code>parentKey</code>: an empty key gets a new one, another must name
      * the publisher's element, which it replaces. Returns that element, or null.
      */
    Element prepare(Element entity, int level, String parentKey) throws SOAPFaultException {

        String keyName = NAMES[2 * level + 1] ;
        String key = entity.getAttribute(keyName) ;
        Element old = null ;

        if (key.length() == 0)
            entity.setAttribute(keyName, key = UDDIStore.newKey()) ;
        else if (level == 0)
            old = business(key) ;
        else
            replaced.add(old = find(NAMES[2 * level], keyName, key)) ;

        if (level > 0)
            entity.setAttribute(NAMES[2 * level - 1], parentKey) ;

        if (level < 2) {

            NodeList nested = entity.getElementsByTagNameNS(UDDIObject.UDDI_NAMESPACE, NAMES[2 * level + 2]) ;

            for (int i = 0; i < nested.getLength(); i++)
                prepare((Element) nested.item(i), level + 1, key) ;

        }

        return old ;

    }

    /**
      * Puts a copy of <code>entity</code> into the child <code>name</code>
      * (businessServices or bindingTemplates) of <code>parent</code>, in
      * place of <code>old</code> when it is there, and drops what it replaces.
      */
    void insert(Element parent, String name, Element entity, Element old) {

        Element container = UDDIRequest.getChild(parent, name) ;

        if (container == null) {

            Element next = UDDIRequest.getChild(parent, "identifierBag") ;
            container = parent.getOwnerDocument().createElementNS(UDDIObject.UDDI_NAMESPACE, name) ;
            parent.insertBefore(container, (next != null) ? next : UDDIRequest.getChild(parent, "categoryBag")) ;

        }

        Node copy = parent.getOwnerDocument().importNode(entity, true) ;

        if (old != null && old.getParentNode() == container)
            container.replaceChild(copy, old) ;
        else
            container.appendChild(copy) ;

        drop() ;

    }

    /**
      * Takes <code>business</code>, readied, in place of the stored one.
      */
    void put(Element business) {

        businesses.put(business.getAttribute("businessKey"), business) ;
        drop() ;

    }

    /**
      * Removes the elements <code>name</code> whose <code>keyName</code> is
      * one of <code>keys</code>, then stores the businesses.
      */
    void remove(String name, String keyName, Vector keys) throws SOAPFaultException {

        for (int i = 0; i < keys.size(); i++)
            replaced.add(find(name, keyName, (String) keys.get(i))) ;

        drop() ;
        save(false) ;

    }

    private void drop() {

        for (int i = 0; i < replaced.size(); i++) {

            Node node = (Node) replaced.get(i) ;

            if (node.getParentNode() != null)
                node.getParentNode().removeChild(node) ;

        }

        replaced.clear() ;

    }

    /**
      * Stores the loaded businesses, or deletes them when <code>delete</code>.
      */
    void save(boolean delete) throws SOAPFaultException {

        for (Enumeration keys = businesses.keys(); keys.hasMoreElements(); ) {

            String key = (String) keys.nextElement() ;

            if (delete)
                store.delete("uuid:" + key) ;
            else
                store.save("uuid:" + key, publisher, (Element) businesses.get(key)) ;

        }

    }

    /**
      * The owner of business <code>key</code>, null when there is none.
      */
    String owner(String key) throws SOAPFaultException {

        XNode xnode = node("uuid:" + key, "businessEntity") ;
        return (xnode == null) ? null : xnode.getOwner() ;

    }

    /**
      * Every stored publisherAssertion, as XNodes.
      */
    Vector assertions() throws SOAPFaultException {

        Vector ids = store.find("/xnode:Envelope/uddi:publisherAssertion") ;
        Vector assertions = new Vector() ;

        for (int i = 0; i < ids.size(); i++)
            assertions.add(store.getXNode((String) ids.get(i))) ;

        return assertions ;

    }

    /**
      * The publisher's own assertions, as XNodes by their tuple.
      */
    Hashtable own() throws SOAPFaultException {

        Hashtable own = new Hashtable() ;
        Vector all = assertions() ;

        for (int i = 0; i < all.size(); i++) {

            XNode xnode = (XNode) all.get(i) ;

            if (publisher.equals(xnode.getOwner()))
                own.put(tuple(xnode.getContent()), xnode) ;

        }

        return own ;

    }

    /**
      * The (fromKey, toKey, keyedReference) of a publisherAssertion, as one string.
      */
    static String tuple(Element assertion) {

        Element reference = UDDIRequest.getChild(assertion, "keyedReference") ;

        return new StringBuffer().append(UDDIRequest.getText(assertion, "fromKey")).append('\n').
          append(UDDIRequest.getText(assertion, "toKey")).append('\n').
          append(reference.getAttribute("tModelKey")).append('\n').
          append(reference.getAttribute("keyName")).append('\n').
          append(reference.getAttribute("keyValue")).toString() ;

    }

    /**
      * Stores the <code>given</code> publisherAssertions the publisher has not
      * made yet, once both businesses of each exist and one is the
      * publisher's; with <code>replace</code> the publisher's others go.
      */
    void assertions(Vector given, boolean replace) throws SOAPFaultException {

        for (int i = 0; i < given.size(); i++) {

            Element assertion = (Element) given.get(i) ;
            String[] keys = { UDDIRequest.getText(assertion, "fromKey"), UDDIRequest.getText(assertion, "toKey") } ;
            String[] owners = { owner(keys[0]), owner(keys[1]) } ;

            for (int j = 0; j < 2; j++) {

                if (owners[j] == null)
                    throw UDDIRequest.fault(Errno.E_INVALIDKEYPASSED, keys[j]) ;

            }

            if (!publisher.equals(owners[0]) && !publisher.equals(owners[1]))
                throw UDDIRequest.fault(Errno.E_USERMISMATCH, keys[0] + ", " + keys[1]) ;

        }

        Hashtable own = own() ;

        for (Enumeration old = own.elements(); replace && old.hasMoreElements(); )
            store.delete(((XNode) old.nextElement()).getId()) ;

        if (replace)
            own.clear() ;

        for (int i = 0; i < given.size(); i++) {

            Element assertion = (Element) given.get(i) ;

            if (!own.containsKey(tuple(assertion))) {

                own.put(tuple(assertion), assertion) ;
                store.save("uuid:" + UDDIStore.newKey(), publisher, assertion) ;

            }

        }

    }

}
