/*
 * Answers get_businessDetailExt the way get_businessDetail is answered, except that detail wraps
 * each copied businessEntity in its own businessEntityExt element. The no-argument constructor
 * starts an empty request that addBusinessKey extends key by key.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.base.BusinessKey;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import org.w3c.dom.Node;

/**
 * get_businessDetailExt: the businessEntities, each in a businessEntityExt of the businessKeys, in request order.
 **/

public class GetBusinessDetailExt extends Inquiry {

    public GetBusinessDetailExt(Node request) {
        super(request) ;
    }

    public GetBusinessDetailExt() {
        super("get_businessDetailExt") ;
    }

    public void addBusinessKey(BusinessKey key) {
        add(key) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {
        return detail(directory, "businessDetailExt", "businessEntityExt", "businessEntity", "businessKey") ;
    }

}
