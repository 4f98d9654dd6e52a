/*
 * Puts each businessService of a save_service request into the publisher's business named by its
 * businessKey; the touched businesses are stored together at the end.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * save_service: puts each businessService into the publisher's business named by its businessKey.
 **/

public class SaveService extends UDDIRequest {

    public SaveService(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        Publication publication = new Publication(directory, publisher) ;
        Vector services = getChildren(request, "businessService") ;
        UDDIResponse response = new UDDIResponse("serviceDetail", directory.getOperator()) ;

        for (int i = 0; i < services.size(); i++) {

            Element service = (Element) services.get(i) ;
            String businessKey = service.getAttribute("businessKey") ;
            // Faults with E_invalidKeyPassed for an unknown business and E_userMismatch for
            // another publisher's, before anything is stored.
            Element business = publication.business(businessKey) ;
            // prepare keys the service and its templates and returns a stored same-key service as
            // old; insert replaces it here or, if it sits in another business, appends and removes
            // it there.
            publication.insert(business, "businessServices", service,
              publication.prepare(service, 1, businessKey)) ;

        }

        publication.save(false) ;

        for (int i = 0; i < services.size(); i++)
            response.add(response.getRoot(), (Element) services.get(i)) ;

        return response ;

    }

}
