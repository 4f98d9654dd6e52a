/*
 * Shared base of the inquiry requests. Find requests pass candidate elements to select. select
 * checks the findQualifiers, keeps the entities that are not hidden and match the request's names
 * and bags, sorts them by first name and cuts them to maxRows. values turns names and bag items
 * into plain strings, so matching is equality on those strings. Detail requests call detail, which
 * resolves each key with lookup and copies the stored element into the answer. The static info
 * helpers build the summary lists shared by find and get_registeredInfo answers.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.base.UDDIObject;
import com.sun.registry_server.response.Errno;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;
import com.sun.registry_server.store.UDDIStore;
import com.sun.xnode.XNode;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What the inquiry requests share: the findQualifiers, the matching by names
 * and bags, the sorting and maxRows of find_*, and the answer of get_*Detail.
 **/

abstract class Inquiry extends UDDIRequest {

    /**
     * Every stored businessEntity, reached through the envelope that wraps each stored entry.
     */
    static final String BUSINESSES = "/xnode:Envelope/uddi:businessEntity" ;

    /**
     * Leading and trailing spaces let indexOf match whole names only: the probe " exactNameMatch "
     * is found, while " exact " is not.
     */
    private static final String QUALIFIERS =
      " exactNameMatch caseSensitiveMatch sortByNameAsc sortByNameDesc orAllKeys andAllKeys " ;

    /**
     * Set at the start of each select call and read by matchesName, so matchesName only sees the
     * right qualifiers while select runs.
     */
    private Vector qualifiers = null ;

    Inquiry(Node request) {
        super(request, false) ;
    }

    Inquiry(String name) {
        super(name, false) ;
    }

    /**
      * The entities that match the request, not hidden, sorted by first name
      * and cut to maxRows, which marks <code>response</code> truncated.
      */
    protected Vector select(Vector entities, UDDIResponse response)
      throws SOAPFaultException {

        // Each findQualifier is read as its text. An unsupported one faults with E_UNSUPPORTED
        // before any entity is examined.
        qualifiers = values(request, "findQualifiers", "findQualifier") ;

        for (int i = 0; i < qualifiers.size(); i++) {

            if (QUALIFIERS.indexOf(" " + qualifiers.get(i) + " ") < 0)
                throw fault(Errno.E_UNSUPPORTED, "findQualifier " + qualifiers.get(i)) ;

        }

        // categoryBag and tModelBag need all of their keys to match unless orAllKeys is given.
        boolean all = !qualifiers.contains("orAllKeys") ;
        Vector selected = new Vector() ;

        for (int i = 0; i < entities.size(); i++) {

            Element entity = (Element) entities.get(i) ;

            // identifierBag needs any one key unless andAllKeys is given, and discoveryURLs always
            // needs just one. The cheap hidden test runs first.
            if (!UDDIStore.isHidden(entity) && matchesName(entity) &&
                matches(entity, "identifierBag", "keyedReference", qualifiers.contains("andAllKeys")) &&
                matches(entity, "categoryBag", "keyedReference", all) &&
                matches(entity, "discoveryURLs", "discoveryURL", false) &&
                matchesTModels(entity, all))
                selected.add(entity) ;

        }

        // Ascending by default, so sortByNameAsc and no sort qualifier give the same order.
        final int order = qualifiers.contains("sortByNameDesc") ? -1 : 1 ;

        // Compares first names ignoring case, with a missing name counting as empty.
        // Collections.sort is stable, so equal names keep their store order.
        Collections.sort(selected, new Comparator() {
            public int compare(Object a, Object b) {
                return order * firstName(a).compareToIgnoreCase(firstName(b)) ;
            }
        }) ;

        String maxRows = request.getAttribute("maxRows") ;

        // An absent maxRows reads as an empty string and means no limit. With maxRows 2 and five
        // matches, the first two after sorting are kept and the root is marked truncated. A
        // non-numeric value throws NumberFormatException.
        if (maxRows.length() > 0 && selected.size() > Integer.parseInt(maxRows)) {

            selected.setSize(Integer.parseInt(maxRows)) ;
            response.getRoot().setAttribute("truncated", "true") ;

        }

        return selected ;

    }

    /**
     * Takes Object because the raw Comparator above passes its arguments untyped.
     */
    private static String firstName(Object entity) {

        String name = getText((Element) entity, "name") ;
        return (name == null) ? "" : name ;

    }

    /**
     * Prefix matching by default: the wanted name Tea matches TEA House ignoring case.
     * exactNameMatch also requires equal length, and caseSensitiveMatch makes case count. One
     * match of any wanted name against any of the entity's names is enough.
     */
    private boolean matchesName(Element entity) {

        Vector wanted = getTexts("name") ;
        // With bag null, values reads the entity's own direct name children as text.
        Vector names = values(entity, null, "name") ;
        boolean exact = qualifiers.contains("exactNameMatch") ;
        boolean ignoreCase = !qualifiers.contains("caseSensitiveMatch") ;

        for (int i = 0; i < wanted.size(); i++) {

            String prefix = (String) wanted.get(i) ;

            for (int j = 0; j < names.size(); j++) {

                String name = (String) names.get(j) ;

                // regionMatches is false when the name is shorter than the prefix, so a longer
                // wanted name never matches a shorter one.
                if ((!exact || name.length() == prefix.length()) &&
                    name.regionMatches(ignoreCase, 0, prefix, 0, prefix.length()))
                    return true ;

            }

        }

        // A request with no name matches every entity; with names but no match the result is
        // false.
        return wanted.isEmpty() ;

    }

    private boolean matches(Element entity, String bag, String item, boolean all) {

        // A bag absent from the request constrains nothing. A bag present but empty matches every
        // entity when all is true and none when it is false, as the loop in matches never runs.
        return getChild(request, bag) == null ||
          matches(values(request, bag, item), values(entity, bag, item), all) ;

    }

    /**
      * Whether the entity, or one of its bindings, references the tModels of
      * the request's tModelBag.
      */
    private boolean matchesTModels(Element entity, boolean all) {

        if (getChild(request, "tModelBag") == null)
            return true ;

        Vector wanted = values(request, "tModelBag", "tModelKey") ;
        NodeList bindings = entity.getElementsByTagNameNS(UDDIObject.UDDI_NAMESPACE, "bindingTemplate") ;

        // Index -1 stands for the entity itself, so its own tModelInstanceDetails is tried first,
        // then each bindingTemplate at any depth below it.
        for (int i = -1; i < bindings.getLength(); i++) {

            Element binding = (i < 0) ? entity : (Element) bindings.item(i) ;

            // Each binding is tested on its own, so with all true the wanted keys cannot be split
            // across two bindings.
            if (matches(wanted, values(binding, "tModelInstanceDetails", "tModelInstanceInfo"), all))
                return true ;

        }

        return false ;

    }

    /**
      * Whether all (else any) of <code>wanted</code> are in <code>values</code>.
      */
    private static boolean matches(Vector wanted, Vector values, boolean all) {

        // With all true the first missing value returns false; with all false the first present
        // value returns true. Example: wanted {A, B}, values {B}: all gives false at A, any gives
        // true at B.
        for (int i = 0; i < wanted.size(); i++) {

            if (values.contains(wanted.get(i)) != all)
                return !all ;

        }

        // Reached when no value decided early: true for all, false for any, including when wanted
        // is empty.
        return all ;

    }

    /**
      * The values of the children <code>item</code> of the child
      * <code>bag</code> of <code>parent</code> (of parent itself when bag is
      * null): a keyedReference as its tModelKey in upper case and keyValue,
      * a tModelKey or tModelInstanceInfo as the tModelKey in upper case, else
      * the text.
      */
    private static Vector values(Element parent, String bag, String item) {

        Vector values = new Vector() ;
        Element child = (bag == null) ? parent : getChild(parent, bag) ;
        // A missing bag makes items the empty result vector itself, so the loop does nothing and
        // an empty vector is returned.
        Vector items = (child == null) ? values : getChildren(child, item) ;

        for (int i = 0; i < items.size(); i++) {

            Element element = (Element) items.get(i) ;

            // A keyedReference becomes its tModelKey in upper case, a newline and its keyValue:
            // tModelKey uuid:ab with keyValue 1 gives UUID:AB, a newline, then 1. The key ignores
            // case, the value does not, and keyName plays no part.
            if (item.equals("keyedReference"))
                values.add(element.getAttribute("tModelKey").toUpperCase() + "\n" +
                  element.getAttribute("keyValue")) ;
            else if (item.startsWith("tModel"))
                values.add((item.equals("tModelKey") ? getText(element)
                  : element.getAttribute("tModelKey")).toUpperCase()) ;
            else
                values.add(getText(element)) ;

        }

        return values ;

    }

    /**
      * The elements <code>name</code> inside <code>root</code>.
      */
    static Vector descendants(Element root, String name) {

        Vector descendants = new Vector() ;
        // getElementsByTagNameNS searches descendants in document order and never includes the
        // root itself.
        NodeList elements = root.getElementsByTagNameNS(UDDIObject.UDDI_NAMESPACE, name) ;

        for (int i = 0; i < elements.getLength(); i++)
            descendants.add(elements.item(i)) ;

        return descendants ;

    }

    /**
      * Appends copies of the children <code>name</code> of <code>entity</code>.
      */
    static void copy(UDDIResponse response, Element parent, Element entity, String name) {

        Vector children = getChildren(entity, name) ;

        for (int i = 0; i < children.size(); i++)
            response.add(parent, (Element) children.get(i)) ;

    }

    /**
      * Appends the businessInfo of <code>business</code> to <code>parent</code>.
      */
    static void addBusinessInfo(UDDIResponse response, Element parent, Element business) {

        // The businessInfo gets the business's key, its names and descriptions, and a serviceInfo
        // for every service anywhere below it.
        Element info = response.add(parent, "businessInfo") ;
        info.setAttribute("businessKey", business.getAttribute("businessKey")) ;
        copy(response, info, business, "name") ;
        copy(response, info, business, "description") ;
        addServiceInfos(response, info, descendants(business, "businessService")) ;

    }

    /**
      * Appends the tModelInfo of <code>tModel</code> to <code>parent</code>.
      */
    static void addTModelInfo(UDDIResponse response, Element parent, Element tModel) {

        Element info = response.add(parent, "tModelInfo") ;
        info.setAttribute("tModelKey", tModel.getAttribute("tModelKey")) ;
        copy(response, info, tModel, "name") ;

    }

    /**
      * Appends serviceInfos with a serviceInfo for each of <code>services</code>.
      */
    static void addServiceInfos(UDDIResponse response, Element parent, Vector services) {

        Element infos = response.add(parent, "serviceInfos") ;

        for (int i = 0; i < services.size(); i++) {

            Element service = (Element) services.get(i) ;
            Element info = response.add(infos, "serviceInfo") ;
            info.setAttribute("serviceKey", service.getAttribute("serviceKey")) ;
            // The business key is read from the grandparent, which requires each businessService
            // to sit directly in a container directly inside its businessEntity.
            info.setAttribute("businessKey",
              ((Element) service.getParentNode().getParentNode()).getAttribute("businessKey")) ;
            copy(response, info, service, "name") ;

        }

    }

    /**
      * The stored element <code>name</code> whose attribute <code>keyName</code>
      * is <code>key</code>, null when there is none.
      */
    static Element lookup(UDDIStore store, String name, String keyName, String key)
      throws SOAPFaultException {

        // tModels and businesses have direct store getters. Other kinds are found by asking the
        // store which business holds the key, then searching inside that business.
        if (name.equals("tModel"))
            return store.getTModel(key) ;

        if (name.equals("businessEntity"))
            return store.getBusiness(key) ;

        String businessKey = store.findBusinessKey(name, keyName, key) ;

        // No owning business means null, which callers turn into E_INVALIDKEYPASSED.
        return (businessKey == null) ? null
          : UDDIStore.getDescendant(store.getBusiness(businessKey), name, keyName, key) ;

    }

    /**
      * The answer <code>answer</code> with, in request order, the stored
      * element <code>name</code> of each key <code>keyName</code> of the
      * request, each in a new <code>wrapper</code> when it is not null.
      */
    protected UDDIResponse detail(UDDIDirectory directory, String answer, String wrapper,
      String name, String keyName) throws SOAPFaultException {

        UDDIResponse response = new UDDIResponse(answer, directory.getOperator()) ;
        Vector keys = getTexts(keyName) ;

        for (int i = 0; i < keys.size(); i++) {

            Element found = lookup(directory.getStore(), name, keyName, (String) keys.get(i)) ;

            // The first unknown key faults the whole request, and the elements gathered for
            // earlier keys are not answered.
            if (found == null)
                throw fault(Errno.E_INVALIDKEYPASSED, keyName + " " + keys.get(i)) ;

            // With a wrapper, each found element gets its own new wrapper element rather than
            // sharing one.
            Element parent = (wrapper == null) ? response.getRoot() : response.add(response.getRoot(), wrapper) ;
            Element copy = response.add(parent, found) ;
            // The hidden marker and the namespace declaration of its prefix are removed from the
            // answered element. A hidden tModel is thus returned without any sign that it was
            // deleted.
            Attr hidden = copy.getAttributeNodeNS(XNode.XMLNS_uri, "hidden") ;

            if (hidden != null) {

                copy.removeAttributeNode(hidden) ;
                copy.removeAttributeNS("http://www.w3.org/2000/xmlns/", hidden.getPrefix()) ;

            }

        }

        return response ;

    }

}
