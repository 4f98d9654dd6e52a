/*
 * Handles delete_business. Each businessKey of the request is passed to one Publication through
 * business, then a single save(true) runs for all of them and a success report follows.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import java.util.Vector;

import org.w3c.dom.Node;

/**
 * delete_business: removes the publisher's businesses, with their services.
 **/

public class DeleteBusiness extends UDDIRequest {

    public DeleteBusiness(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        Publication publication = new Publication(directory, publisher) ;
        Vector keys = getTexts("businessKey") ;

        // Every key goes through business before save runs, so a fault on a later key ends the
        // request before save is ever called.
        for (int i = 0; i < keys.size(); i++)
            publication.business((String) keys.get(i)) ;

        publication.save(true) ;

        return UDDIResponse.success(directory.getOperator()) ;

    }

}
