/*
 * Answers get_bindingDetail through Inquiry.detail, which copies the bindingTemplate of each
 * bindingKey in request order and faults on the first unknown key. The no-argument constructor
 * starts an empty get_bindingDetail request that addBindingKey extends key by key.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.base.BindingKey;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import org.w3c.dom.Node;

/**
 * get_bindingDetail: the bindingTemplates of the bindingKeys, in request order.
 **/

public class GetBindingDetail extends Inquiry {

    public GetBindingDetail(Node request) {
        super(request) ;
    }

    public GetBindingDetail() {
        super("get_bindingDetail") ;
    }

    public void addBindingKey(BindingKey key) {
        add(key) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {
        return detail(directory, "bindingDetail", null, "bindingTemplate", "bindingKey") ;
    }

}
