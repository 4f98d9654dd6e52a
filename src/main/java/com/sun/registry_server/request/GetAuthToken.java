/*
 * Handles get_authToken. It checks the userID and cred attributes against the auth store, and
 * answers with an authToken whose authInfo text is a new token from newToken for that user.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.Errno;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import org.w3c.dom.Node;

/**
 * get_authToken: a new token for the account userID whose password is cred.
 **/

public class GetAuthToken extends UDDIRequest {

    public GetAuthToken(Node request) {
        super(request, false) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        String uid = request.getAttribute("userID") ;

        // Absent attributes read as empty strings. A wrong cred and an unknown user give the same
        // E_UNKNOWNUSER fault, naming only the userID and never the cred.
        if (directory.getAuth().getAccount(uid, request.getAttribute("cred")) == null)
            throw fault(Errno.E_UNKNOWNUSER, "get_authToken: " + uid) ;

        UDDIResponse response = new UDDIResponse("authToken", directory.getOperator()) ;
        response.add(response.getRoot(), "authInfo").
          setTextContent(directory.getAuth().newToken(uid)) ;

        return response ;

    }

}
