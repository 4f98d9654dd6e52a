package com.sun.registry_server.store;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.common.UDDIConstants;
import com.sun.registry_server.request.UDDIRequest;

import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * The accounts, kept as <code>userinfo</code> XNodes named by the uid in the
 * auth collection, and the tokens handed out to them.
 **/

public class UDDIAuth extends UDDIStore {

    private static final Hashtable tokens = new Hashtable() ;

    public UDDIAuth() {
        super(UDDIConstants.getAuthCollection()) ;
    }

    /**
      * The account <code>uid</code> when <code>passwd</code> is its password, else null.
      */
    public Element getAccount(String uid, String passwd) throws SOAPFaultException {

        if (uid == null || uid.length() == 0 || uid.indexOf('"') >= 0)
            return null ;

        Element account = get(uid) ;

        return (account != null && passwd != null &&
                passwd.equals(UDDIRequest.getText(account, "passwd"))) ? account : null ;

    }

    /**
      * The userID of a live token, null for any other.
      */
    public String getPublisher(String authInfo) {
        return (authInfo == null) ? null : (String) tokens.get(authInfo) ;
    }

    public String newToken(String uid) {

        String authInfo = "authToken:" + newKey() ;
        tokens.put(authInfo, uid) ;
        return authInfo ;

    }

    public void discardToken(String authInfo) {
        tokens.remove(authInfo) ;
    }

}
