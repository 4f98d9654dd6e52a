/*
 * Answers get_businessDetail through Inquiry.detail, copying the businessEntity of each
 * businessKey in request order and faulting on the first unknown key. The no-argument constructor
 * starts an empty get_businessDetail request that addBusinessKey extends key by key.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.base.BusinessKey;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import org.w3c.dom.Node;

/**
 * get_businessDetail: the businessEntities of the businessKeys, in request order.
 **/

public class GetBusinessDetail extends Inquiry {

    public GetBusinessDetail(Node request) {
        super(request) ;
    }

    public GetBusinessDetail() {
        super("get_businessDetail") ;
    }

    public void addBusinessKey(BusinessKey key) {
        add(key) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {
        return detail(directory, "businessDetail", null, "businessEntity", "businessKey") ;
    }

}
