/*
 * Handles find_tModel. Every stored tModel is passed to select, which drops hidden ones and
 * applies names, bags, sorting and maxRows. Each survivor becomes a tModelInfo under tModelInfos
 * in a tModelList.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * find_tModel: the visible tModels matching the name, identifierBag and
 * categoryBag, as a tModelList.
 **/

public class FindTModel extends Inquiry {

    public FindTModel(Node request) {
        super(request) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        UDDIResponse response = new UDDIResponse("tModelList", directory.getOperator()) ;
        Element infos = response.add(response.getRoot(), "tModelInfos") ;
        // The path matches all stored tModels, including ones hidden by delete_tModel. select's
        // isHidden test is what keeps those out of this list.
        Vector tModels = select(directory.getStore().findElements("/xnode:Envelope/uddi:tModel"), response) ;

        for (int i = 0; i < tModels.size(); i++)
            addTModelInfo(response, infos, (Element) tModels.get(i)) ;

        return response ;

    }

}
