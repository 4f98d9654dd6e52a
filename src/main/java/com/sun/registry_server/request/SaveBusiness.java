/*
 * Stores each businessEntity of a save_business request whole, as the publisher's: prepare walks
 * it and its nested services and templates, giving empty keys new ones and owner-checking any
 * business named by a given key, then put takes it in place of the stored business.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * save_business: stores each businessEntity whole, as the publisher's, with new keys for empty ones.
 **/

public class SaveBusiness extends UDDIRequest {

    public SaveBusiness(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        Publication publication = new Publication(directory, publisher) ;
        Vector entities = getChildren(request, "businessEntity") ;
        UDDIResponse response = new UDDIResponse("businessDetail", directory.getOperator()) ;

        for (int i = 0; i < entities.size(); i++) {

            Element entity = (Element) entities.get(i) ;
            publication.prepare(entity, 0, null) ;
            entity.setAttribute("operator", directory.getOperator()) ;
            entity.setAttribute("authorizedName", publisher) ;
            // put also drops the services and templates that the entity's keys took from other
            // loaded businesses, which save then stores without them.
            publication.put(entity) ;

        }

        publication.save(false) ;

        for (int i = 0; i < entities.size(); i++)
            response.add(response.getRoot(), (Element) entities.get(i)) ;

        return response ;

    }

}
