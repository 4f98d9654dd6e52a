package com.sun.registry_server.store;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.request.UDDIRequest;
import com.sun.registry_server.response.UDDIResponse;

import java.util.Properties;

/**
 * Carries out UDDI requests on the store and the accounts named by the
 * properties <code>uddi.store.class</code> and <code>uddi.auth.class</code>.
 **/

public class UDDIDirectory {

    private Properties props = null ;
    private UDDIStore store = null ;
    private UDDIAuth auth = null ;

    public UDDIDirectory(Properties props, UDDIStore store, UDDIAuth auth)
      throws Exception {

        this.props = props ;
        this.store = (store != null) ? store
          : (UDDIStore) Class.forName(props.getProperty("uddi.store.class")).newInstance() ;
        this.auth = (auth != null) ? auth
          : (UDDIAuth) Class.forName(props.getProperty("uddi.auth.class")).newInstance() ;

    }

    /**
      * Returns the answer to the request, or null when a publisher request's
      * authInfo is not a live token.
      */
    public UDDIResponse executeRequest(UDDIRequest request)
      throws SOAPFaultException {

        try {

            String publisher = null ;

            if (request.isPublish()) {

                publisher = auth.getPublisher(request.getAuthInfo()) ;

                if (publisher == null)
                    return null ;

            }

            return request.execute(this, publisher) ;

        } finally {

            store.close() ;
            auth.close() ;

        }

    }

    public UDDIStore getStore() {
        return store ;
    }

    public UDDIAuth getAuth() {
        return auth ;
    }

    public String getOperator() {
        return props.getProperty("uddi.operator") ;
    }

}
