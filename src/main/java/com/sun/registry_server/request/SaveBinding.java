package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.Errno;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import org.w3c.dom.Node;

// SKELETON: to be replaced by the real request
public class SaveBinding extends UDDIRequest {

    public SaveBinding(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {
        throw fault(Errno.E_UNSUPPORTED, "SaveBinding") ;
    }

}
