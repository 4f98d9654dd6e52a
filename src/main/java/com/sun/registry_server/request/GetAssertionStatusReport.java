/*
 * Handles get_assertionStatusReport. First it indexes every stored assertion by its tuple plus
 * owner. Then it reports each distinct assertion that touches a business owned by the publisher.
 * The status depends on whether the owner of each end has made the same assertion, and an optional
 * completionStatus keeps only items with that status.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.Errno;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;
import com.sun.xnode.XNode;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * get_assertionStatusReport: the status of each assertion that touches one of
 * the publisher's businesses, complete when both owners have made it.
 **/

public class GetAssertionStatusReport extends UDDIRequest {

    /**
     * Pipes around each value make indexOf accept whole values only: the probe |status:complete|
     * is found, while |status| or |complete| is not.
     */
    private static final String STATUS = "|status:complete|status:toKey_incomplete|status:fromKey_incomplete|" ;

    public GetAssertionStatusReport(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        String filter = getText(request, "completionStatus") ;

        // getText gives null when completionStatus is absent, which means no filtering; an unknown
        // value faults before any store access.
        if (filter != null && STATUS.indexOf("|" + filter + "|") < 0)
            throw fault(Errno.E_INVALIDCOMPLETIONSTATUS, filter) ;

        Publication publication = new Publication(directory, publisher) ;
        Vector assertions = publication.assertions() ;
        Hashtable made = new Hashtable() ;
        Hashtable seen = new Hashtable() ;
        UDDIResponse response = new UDDIResponse("assertionStatusReport", directory.getOperator()) ;

        for (int i = 0; i < assertions.size(); i++) {

            XNode xnode = (XNode) assertions.get(i) ;
            // The key is the tuple, a newline, then the owner. The same assertion made by two
            // publishers therefore gives two entries, which the status test below tells apart.
            made.put(Publication.tuple(xnode.getContent()) + '\n' + xnode.getOwner(), xnode) ;

        }

        for (int i = 0; i < assertions.size(); i++) {

            Element assertion = ((XNode) assertions.get(i)).getContent() ;
            String tuple = Publication.tuple(assertion) ;
            String[] keys = { getText(assertion, "fromKey"), getText(assertion, "toKey") } ;
            String[] owners = { publication.owner(keys[0]), publication.owner(keys[1]) } ;

            // seen makes each tuple appear once even when both owners stored it. Assertions whose
            // two ends the publisher does not own are skipped.
            if (seen.put(tuple, tuple) != null || (!publisher.equals(owners[0]) && !publisher.equals(owners[1])))
                continue ;

            // fromKey_incomplete when the owner of fromKey has not made it; otherwise complete
            // when the owner of toKey has made it too; otherwise toKey_incomplete. Example: A owns
            // fromKey and made it, B owns toKey and has not, so the result is toKey_incomplete.
            String status = !made.containsKey(tuple + '\n' + owners[0]) ? "status:fromKey_incomplete"
              : made.containsKey(tuple + '\n' + owners[1]) ? "status:complete" : "status:toKey_incomplete" ;

            // The filter is applied after the status is computed, so a filtered-out tuple is still
            // marked seen and is not reconsidered.
            if (filter != null && !filter.equals(status))
                continue ;

            Element item = response.add(response.getRoot(), "assertionStatusItem") ;
            item.setAttribute("completionStatus", status) ;
            add(item, "fromKey", keys[0]) ;
            add(item, "toKey", keys[1]) ;
            response.add(item, getChild(assertion, "keyedReference")) ;
            Element owned = response.add(item, "keysOwned") ;

            // keysOwned lists only the ends the publisher owns, and both of them when one
            // publisher owns fromKey and toKey.
            for (int j = 0; j < 2; j++) {

                if (publisher.equals(owners[j]))
                    add(owned, (j == 0) ? "fromKey" : "toKey", keys[j]) ;

            }

        }

        return response ;

    }

}
