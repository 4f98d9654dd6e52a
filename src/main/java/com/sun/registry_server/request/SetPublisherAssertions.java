/*
 * Makes the given publisherAssertions the publisher's whole set: every one is checked for two
 * existing businesses, one of them the publisher's, before the old set is deleted; an empty list
 * deletes it all.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import org.w3c.dom.Node;

/**
 * set_publisherAssertions: the publisher's assertions become the given ones.
 **/

public class SetPublisherAssertions extends UDDIRequest {

    public SetPublisherAssertions(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        new Publication(directory, publisher).assertions(getChildren(request, "publisherAssertion"), true) ;

        return GetPublisherAssertions.answer(directory, publisher) ;

    }

}
