/*
 * Handles find_business. Every stored businessEntity is filtered and ordered by select, and each
 * survivor is summarised as a businessInfo, including its serviceInfos, under one businessInfos
 * element of a businessList.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * find_business: the businesses matching the names, identifierBag,
 * categoryBag, tModelBag and discoveryURLs, as a businessList.
 **/

public class FindBusiness extends Inquiry {

    public FindBusiness(Node request) {
        super(request) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        UDDIResponse response = new UDDIResponse("businessList", directory.getOperator()) ;
        // businessInfos is added before the search, so a search with no match still answers with
        // an empty businessInfos element.
        Element infos = response.add(response.getRoot(), "businessInfos") ;
        Vector businesses = select(directory.getStore().findElements(BUSINESSES), response) ;

        for (int i = 0; i < businesses.size(); i++)
            addBusinessInfo(response, infos, (Element) businesses.get(i)) ;

        return response ;

    }

}
