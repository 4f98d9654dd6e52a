/*
 * Handles delete_publisherAssertions. Each assertion in the request is compared, as a
 * Publication.tuple string, against the table of the publisher's own stored assertions. The stored
 * nodes of the matching ones are then deleted from the store.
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
 * delete_publisherAssertions: removes assertions equal to the publisher's own.
 **/

public class DeletePublisherAssertions extends UDDIRequest {

    public DeletePublisherAssertions(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        Publication publication = new Publication(directory, publisher) ;
        Hashtable own = publication.own() ;
        Vector assertions = getChildren(request, "publisherAssertion") ;

        // This first pass checks every assertion before any is deleted. One unknown assertion
        // therefore faults with E_ASSERTIONNOTFOUND, and this method deletes nothing.
        for (int i = 0; i < assertions.size(); i++) {

            if (!own.containsKey(Publication.tuple((Element) assertions.get(i))))
                throw fault(Errno.E_ASSERTIONNOTFOUND, Publication.tuple((Element) assertions.get(i))) ;

        }

        for (int i = 0; i < assertions.size(); i++) {

            // remove takes the entry out of the table, so an assertion listed twice in the request
            // finds null the second time and its node is deleted only once.
            XNode xnode = (XNode) own.remove(Publication.tuple((Element) assertions.get(i))) ;

            if (xnode != null)
                publication.store.delete(xnode.getId()) ;

        }

        return UDDIResponse.success(directory.getOperator()) ;

    }

}
