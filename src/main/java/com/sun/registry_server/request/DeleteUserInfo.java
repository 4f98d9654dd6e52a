/*
 * Handles userDelete. The account uid is deleted only when the auth store's getAccount returns an
 * account for the request's uid and passwd texts. The second constructor builds such a request
 * through SaveUserInfo. Its fname and lname are not read by execute, and neither is the publisher
 * argument.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.Errno;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;

import org.w3c.dom.Node;

/**
 * userDelete: deletes the account uid when passwd matches.
 **/

public class DeleteUserInfo extends SaveUserInfo {

    public DeleteUserInfo(Node request) {
        super(request) ;
    }

    public DeleteUserInfo(String fname, String lname, String uid, String passwd) {
        super("userDelete", fname, lname, uid, passwd) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        String uid = getText(request, "uid") ;

        // A wrong password and an unknown uid give the same E_UNKNOWNUSER fault, which names only
        // the uid.
        if (directory.getAuth().getAccount(uid, getText(request, "passwd")) == null)
            throw fault(Errno.E_UNKNOWNUSER, "userDelete: " + uid) ;

        directory.getAuth().delete(uid) ;

        return UDDIResponse.success(directory.getOperator()) ;

    }

}
