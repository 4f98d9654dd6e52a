/*
 * Handles add_publisherAssertions. Every publisherAssertion child of the request is passed to
 * Publication.assertions with the flag false. Once that call returns without a fault, the answer
 * is a plain success report carrying the directory's operator.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import org.w3c.dom.Node;

/**
 * add_publisherAssertions: stores the publisher's new assertions.
 **/

public class AddPublisherAssertions extends UDDIRequest {

    public AddPublisherAssertions(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        new Publication(directory, publisher).assertions(getChildren(request, "publisherAssertion"), false) ;

        return UDDIResponse.success(directory.getOperator()) ;

    }

}
