/*
 * Handles find_service. It gathers the businessService elements of one business, or of every
 * business when no businessKey is given. select then filters and orders them, and they are
 * answered as serviceInfos in a serviceList.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.Errno;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * find_service: the services, of the business businessKey when given,
 * matching the names, categoryBag and tModelBag, as a serviceList.
 **/

public class FindService extends Inquiry {

    public FindService(Node request) {
        super(request) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        String businessKey = request.getAttribute("businessKey") ;
        Vector businesses = new Vector() ;

        // DOM getAttribute returns an empty string for an absent attribute, so both a missing and
        // an empty businessKey mean searching all businesses.
        if (businessKey.length() == 0)
            businesses = directory.getStore().findElements(BUSINESSES) ;
        else
            businesses.add(lookup(directory.getStore(), "businessEntity", "businessKey", businessKey)) ;

        // lookup returns null for an unknown key. That null, added to the vector, is what this
        // check turns into E_INVALIDKEYPASSED.
        if (businesses.contains(null))
            throw fault(Errno.E_INVALIDKEYPASSED, "businessKey " + businessKey) ;

        Vector services = new Vector() ;

        // Services are collected from each business's whole subtree, business by business, before
        // select sorts them by name.
        for (int i = 0; i < businesses.size(); i++)
            services.addAll(descendants((Element) businesses.get(i), "businessService")) ;

        UDDIResponse response = new UDDIResponse("serviceList", directory.getOperator()) ;
        addServiceInfos(response, response.getRoot(), select(services, response)) ;

        return response ;

    }

}
