/*
 * Handles delete_binding. Every bindingKey text of the request is passed to Publication.remove,
 * naming bindingTemplate elements keyed by their bindingKey attribute. A success report with the
 * directory's operator is built only after remove returns without a SOAPFaultException.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import org.w3c.dom.Node;

/**
 * delete_binding: removes the publisher's bindings.
 **/

public class DeleteBinding extends UDDIRequest {

    public DeleteBinding(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        new Publication(directory, publisher).remove("bindingTemplate", "bindingKey", getTexts("bindingKey")) ;

        return UDDIResponse.success(directory.getOperator()) ;

    }

}
