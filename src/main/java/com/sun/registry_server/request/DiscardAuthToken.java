/*
 * Handles discard_authToken. It passes the request's authInfo to the auth store's discardToken,
 * then answers success with the directory's operator.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import org.w3c.dom.Node;

/**
 * discard_authToken: ends the token.
 **/

public class DiscardAuthToken extends UDDIRequest {

    public DiscardAuthToken(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        directory.getAuth().discardToken(getAuthInfo()) ;

        return UDDIResponse.success(directory.getOperator()) ;

    }

}
