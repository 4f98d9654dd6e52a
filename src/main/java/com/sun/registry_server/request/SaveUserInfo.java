/*
 * Creates or replaces the account of a userinfo request: uid and passwd are required, an existing
 * uid must give its passwd, and the saved account holds just the four fields fname, lname, uid and
 * passwd.
 */
package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.base.UDDIObject;
import com.sun.registry_server.response.Errno;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIAuth;
import com.sun.registry_server.store.UDDIDirectory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * userinfo: creates the account uid, or replaces it when passwd matches.
 **/

public class SaveUserInfo extends UDDIRequest {

    public SaveUserInfo(Node request) {
        // Not a publisher request: publish is false.
        super(request, false) ;
    }

    public SaveUserInfo(String fname, String lname, String uid, String passwd) {
        this("userinfo", fname, lname, uid, passwd) ;
    }

    /**
      * Starts the request <code>name</code> on the four fields of an account.
      */
    protected SaveUserInfo(String name, String fname, String lname, String uid, String passwd) {

        super(name, false) ;
        add(request, "fname", fname) ;
        add(request, "lname", lname) ;
        add(request, "uid", uid) ;
        add(request, "passwd", passwd) ;

    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        UDDIAuth auth = directory.getAuth() ;
        String uid = getText(request, "uid") ;
        String passwd = getText(request, "passwd") ;

        // getText trims, so a uid or passwd of only spaces counts as missing too.
        if (uid == null || uid.length() == 0 || passwd == null || passwd.length() == 0)
            throw fault(Errno.E_UNKNOWNUSER, "userinfo: uid and passwd are required") ;

        // An unknown uid is created with any passwd; a known one is replaced only when getAccount
        // accepts uid and passwd.
        if (auth.get(uid) != null && auth.getAccount(uid, passwd) == null)
            throw fault(Errno.E_USERMISMATCH, uid) ;

        // The account is built afresh from the request, so a missing fname or lname is stored
        // empty rather than kept from the old account.
        Element account = UDDIObject.newDocument("userinfo", null).getDocumentElement() ;
        String[] fields = { "fname", "lname", "uid", "passwd" } ;

        for (int i = 0; i < fields.length; i++) {

            String value = getText(request, fields[i]) ;
            add(account, fields[i], (value == null) ? "" : value) ;

        }

        auth.save(uid, uid, account) ;

        return UDDIResponse.success(directory.getOperator()) ;

    }

}
