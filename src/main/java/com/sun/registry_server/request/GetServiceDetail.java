/*
 * Represents a get_serviceDetail inquiry, either wrapping a received request element or built
 * empty and filled by addServiceKey; execute passes the serviceDetail, businessService and
 * serviceKey names to the inherited detail call.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.base.ServiceKey;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import org.w3c.dom.Node;

/**
 * get_serviceDetail: the businessServices of the serviceKeys, in request order.
 **/

public class GetServiceDetail extends Inquiry {

    public GetServiceDetail(Node request) {
        super(request) ;
    }

    public GetServiceDetail() {
        super("get_serviceDetail") ;
    }

    /**
     * Each call appends one serviceKey element to the request, so the keys keep the order they
     * were added in.
     */
    public void addServiceKey(ServiceKey key) {
        add(key) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {
        return detail(directory, "serviceDetail", null, "businessService", "serviceKey") ;
    }

}
