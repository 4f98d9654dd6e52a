package com.sun.registry_server.base;

import org.w3c.dom.Document;

/**
 * A bindingKey, written as the UDDI element of that name.
 **/

public class BindingKey extends UDDIObject {

    private String key = null ;

    public BindingKey(String key) {
        this.key = key ;
    }

    public Document toDOM() {
        return newDocument("bindingKey", key) ;
    }

}
