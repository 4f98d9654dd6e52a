package com.sun.registry_server.base;

import org.w3c.dom.Document;

/**
 * A serviceKey, written as the UDDI element of that name.
 **/

public class ServiceKey extends UDDIObject {

    private String key = null ;

    public ServiceKey(String key) {
        this.key = key ;
    }

    public Document toDOM() {
        return newDocument("serviceKey", key) ;
    }

}
