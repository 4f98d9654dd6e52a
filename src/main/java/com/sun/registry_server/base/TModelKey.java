package com.sun.registry_server.base;

import org.w3c.dom.Document;

/**
 * A tModelKey, written as the UDDI element of that name.
 **/

public class TModelKey extends UDDIObject {

    private String key = null ;

    public TModelKey(String key) {
        this.key = key ;
    }

    public Document toDOM() {
        return newDocument("tModelKey", key) ;
    }

}
