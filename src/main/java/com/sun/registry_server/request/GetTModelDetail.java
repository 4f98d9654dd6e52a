/*
 * Represents a get_tModelDetail inquiry, either wrapping a received request element or built empty
 * and filled by addTModelKey; execute passes the tModelDetail, tModel and tModelKey names to the
 * inherited detail call.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.base.TModelKey;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import org.w3c.dom.Node;

/**
 * get_tModelDetail: the tModels, hidden ones too, of the tModelKeys, in request order.
 **/

public class GetTModelDetail extends Inquiry {

    public GetTModelDetail(Node request) {
        super(request) ;
    }

    public GetTModelDetail() {
        super("get_tModelDetail") ;
    }

    /**
     * Each call appends one tModelKey element to the request, so the keys keep the order they were
     * added in.
     */
    public void addTModelKey(TModelKey key) {
        add(key) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {
        return detail(directory, "tModelDetail", null, "tModel", "tModelKey") ;
    }

}
