/*
 * Puts each bindingTemplate of a save_binding request into the businessService named by its
 * serviceKey; Publication loads and owner-checks each business it touches once, changes it in
 * memory, and stores them all at the end.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * save_binding: puts each bindingTemplate into the publisher's service named by its serviceKey.
 **/

public class SaveBinding extends UDDIRequest {

    public SaveBinding(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        Publication publication = new Publication(directory, publisher) ;
        Vector bindings = getChildren(request, "bindingTemplate") ;
        UDDIResponse response = new UDDIResponse("bindingDetail", directory.getOperator()) ;

        for (int i = 0; i < bindings.size(); i++) {

            Element binding = (Element) bindings.get(i) ;
            String serviceKey = binding.getAttribute("serviceKey") ;
            Element service = publication.find("businessService", "serviceKey", serviceKey) ;
            // prepare gives an empty bindingKey a new one, else returns the stored template as
            // old; insert replaces old when it is in this service, else appends and drops old from
            // its former service.
            publication.insert(service, "bindingTemplates", binding,
              publication.prepare(binding, 2, serviceKey)) ;

        }

        publication.save(false) ;

        // The response echoes the request's own bindings, which now carry the keys prepare set on
        // them.
        for (int i = 0; i < bindings.size(); i++)
            response.add(response.getRoot(), (Element) bindings.get(i)) ;

        return response ;

    }

}
