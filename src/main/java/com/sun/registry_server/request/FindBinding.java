/*
 * Handles find_binding for one service. The serviceKey attribute is resolved through
 * Inquiry.lookup, and the service's bindingTemplate descendants are passed through select. The
 * survivors become a bindingDetail, in select's order.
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
 * find_binding: the bindings of the service serviceKey whose
 * tModelInstanceInfos match the tModelBag, as a bindingDetail.
 **/

public class FindBinding extends Inquiry {

    public FindBinding(Node request) {
        super(request) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        String serviceKey = request.getAttribute("serviceKey") ;
        Element service = lookup(directory.getStore(), "businessService", "serviceKey", serviceKey) ;

        // A serviceKey that lookup cannot resolve faults with E_INVALIDKEYPASSED instead of giving
        // an empty bindingDetail.
        if (service == null)
            throw fault(Errno.E_INVALIDKEYPASSED, "serviceKey " + serviceKey) ;

        UDDIResponse response = new UDDIResponse("bindingDetail", directory.getOperator()) ;
        // select applies the request's findQualifiers, tModelBag, name sort and maxRows to the
        // bindings, and may set truncated on this response's root.
        Vector bindings = select(descendants(service, "bindingTemplate"), response) ;

        for (int i = 0; i < bindings.size(); i++)
            response.add(response.getRoot(), (Element) bindings.get(i)) ;

        return response ;

    }

}
