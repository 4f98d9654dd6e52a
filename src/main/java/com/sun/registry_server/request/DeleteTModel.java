/*
 * Handles delete_tModel without removing anything from the store. Each tModel the publisher owns
 * is marked hidden and saved back under its own key with the publisher as owner. Finders skip
 * hidden tModels, while get_tModelDetail still returns them.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;
import com.sun.xnode.XNode;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * delete_tModel: hides the publisher's tModels, which stay stored.
 **/

public class DeleteTModel extends UDDIRequest {

    public DeleteTModel(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        Publication publication = new Publication(directory, publisher) ;
        Vector keys = getTexts("tModelKey") ;
        Vector tModels = new Vector() ;

        // All keys are resolved through publication.owned before any tModel is changed, so a key
        // that fails there stops the request with nothing marked. The tModels vector stays
        // index-aligned with keys.
        for (int i = 0; i < keys.size(); i++)
            tModels.add(publication.owned((String) keys.get(i), "tModel", (String) keys.get(i))) ;

        for (int i = 0; i < keys.size(); i++) {

            Element tModel = (Element) tModels.get(i) ;
            // The hidden attribute in the XNode namespace is what UDDIStore.isHidden tests.
            // Inquiry.select and get_registeredInfo use that test to leave these tModels out.
            tModel.setAttributeNS(XNode.XMLNS_uri, "xnode:hidden", "true") ;
            publication.store.save((String) keys.get(i), publisher, tModel) ;

        }

        return UDDIResponse.success(directory.getOperator()) ;

    }

}
