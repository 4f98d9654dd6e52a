/*
 * Handles get_publisherAssertions. It answers a publisherAssertions element whose authorizedName
 * is the publisher, holding the content of each assertion the publisher owns.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;
import com.sun.xnode.XNode;

import java.util.Enumeration;

import org.w3c.dom.Node;

/**
 * get_publisherAssertions: the publisher's own assertions.
 **/

public class GetPublisherAssertions extends UDDIRequest {

    public GetPublisherAssertions(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {
        return answer(directory, publisher) ;
    }

    /**
     * Static and driven only by directory and publisher, so it builds the answer without any
     * request object.
     */
    static UDDIResponse answer(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        UDDIResponse response = new UDDIResponse("publisherAssertions", directory.getOperator()) ;
        response.getRoot().setAttribute("authorizedName", publisher) ;

        // The order follows the Hashtable enumeration returned by own, which is not the order the
        // assertions were stored in.
        for (Enumeration own = new Publication(directory, publisher).own().elements(); own.hasMoreElements(); )
            response.add(response.getRoot(), ((XNode) own.nextElement()).getContent()) ;

        return response ;

    }

}
