package com.sun.registry_server.util;

import java.util.Locale;

/**
 * The locale of the client whose request the current thread answers.
 **/

public class ClientLocale {

    private static final ThreadLocal locale = new ThreadLocal() ;

    public static void set(Locale clientLocale) {
        locale.set(clientLocale) ;
    }

    public static Locale get() {
        Locale clientLocale = (Locale) locale.get() ;
        return (clientLocale == null) ? Locale.getDefault() : clientLocale ;
    }

}
