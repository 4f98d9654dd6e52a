package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.base.TModelKey;
import com.sun.registry_server.response.Errno;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import org.w3c.dom.Node;

// SKELETON: to be replaced by the real request
public class GetTModelDetail extends UDDIRequest {

    public GetTModelDetail(Node request) {
        super(request, false) ;
    }

    public GetTModelDetail() {
        super("get_tModelDetail", false) ;
    }

    public void addTModelKey(TModelKey key) {
        add(key) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {
        throw fault(Errno.E_UNSUPPORTED, "GetTModelDetail") ;
    }

}
