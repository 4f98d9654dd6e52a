/*
 * Handles get_registeredInfo. It finds the businessEntity and tModel elements whose envelope owner
 * is the publisher, and answers them as businessInfos and tModelInfos of a registeredInfo. Hidden
 * tModels are left out.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;
import com.sun.registry_server.store.UDDIStore;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * get_registeredInfo: the publisher's businesses and visible tModels.
 **/

public class GetRegisteredInfo extends UDDIRequest {

    public GetRegisteredInfo(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        UDDIStore store = directory.getStore() ;
        // The publisher name goes literally between the quotes of the XPath. For a publisher pub1
        // the business path is /xnode:Envelope[@xnode:owner="pub1"]/uddi:businessEntity.
        String owned = "/xnode:Envelope[@xnode:owner=\"" + publisher + "\"]/uddi:" ;
        Vector businesses = store.findElements(owned + "businessEntity") ;
        Vector tModels = store.findElements(owned + "tModel") ;
        UDDIResponse response = new UDDIResponse("registeredInfo", directory.getOperator()) ;
        Element infos = response.add(response.getRoot(), "businessInfos") ;

        // Businesses are listed without any hidden test, and with all their services as
        // serviceInfos.
        for (int i = 0; i < businesses.size(); i++)
            Inquiry.addBusinessInfo(response, infos, (Element) businesses.get(i)) ;

        infos = response.add(response.getRoot(), "tModelInfos") ;

        for (int i = 0; i < tModels.size(); i++) {

            // tModels hidden by delete_tModel are omitted here, though get_tModelDetail still
            // returns them.
            if (!UDDIStore.isHidden((Element) tModels.get(i)))
                Inquiry.addTModelInfo(response, infos, (Element) tModels.get(i)) ;

        }

        return response ;

    }

}
