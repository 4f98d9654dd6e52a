package com.sun.registry_server.base;

import org.w3c.dom.Document;

/**
 * A businessKey, written as the UDDI element of that name.
 **/

public class BusinessKey extends UDDIObject {

    private String key = null ;

    public BusinessKey(String key) {
        this.key = key ;
    }

    public Document toDOM() {
        return newDocument("businessKey", key) ;
    }

}
