/*
 * Stores each tModel of a save_tModel request as the publisher's, in two passes: the first keys or
 * checks every tModel, the second stores them, so a refused key stores none.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.store.UDDIStore;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * save_tModel: stores each tModel as the publisher's, a new key for an empty one.
 **/

public class SaveTModel extends UDDIRequest {

    public SaveTModel(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        Publication publication = new Publication(directory, publisher) ;
        Vector tModels = getChildren(request, "tModel") ;
        UDDIResponse response = new UDDIResponse("tModelDetail", directory.getOperator()) ;

        for (int i = 0; i < tModels.size(); i++) {

            Element tModel = (Element) tModels.get(i) ;
            String key = tModel.getAttribute("tModelKey") ;

            // The tModelKey itself, uuid: prefix included, is the store id, unlike business keys,
            // which Publication prefixes; a given key must name a stored tModel owned by the
            // publisher, else E_invalidKeyPassed or E_userMismatch.
            if (key.length() == 0)
                tModel.setAttribute("tModelKey", "uuid:" + UDDIStore.newKey()) ;
            else
                publication.owned(key, "tModel", key) ;

        }

        // Reached only when every tModel passed the first loop.
        for (int i = 0; i < tModels.size(); i++) {

            Element tModel = (Element) tModels.get(i) ;
            publication.store.save(tModel.getAttribute("tModelKey"), publisher, tModel) ;
            response.add(response.getRoot(), tModel) ;

        }

        return response ;

    }

}
