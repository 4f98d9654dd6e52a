/*
 * Handles delete_service. Every serviceKey text of the request is passed to Publication.remove,
 * naming businessService elements keyed by their serviceKey attribute. A success report with the
 * directory's operator follows only if remove returns without a fault.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import org.w3c.dom.Node;

/**
 * delete_service: removes the publisher's services, with their bindings.
 **/

public class DeleteService extends UDDIRequest {

    public DeleteService(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        new Publication(directory, publisher).remove("businessService", "serviceKey", getTexts("serviceKey")) ;

        return UDDIResponse.success(directory.getOperator()) ;

    }

}
