package com.sun.registry_server.util;

import java.util.Vector;

/**
 * A pool of shared objects, such as database connections.
 **/

public class SimpleObjectPool {

    private static final Vector pool = new Vector() ;
    private static boolean debug = false ;

    public static synchronized void put(Object object) {

        pool.add(object) ;

        if (debug)
            System.err.println("SimpleObjectPool.put(): " + pool.size() + " objects") ;

    }

    /**
      * Returns an object of the pool, or null when the pool is empty.
      */
    public static synchronized Object get() {

        Object object = pool.isEmpty() ? null : pool.remove(pool.size() - 1) ;

        if (debug)
            System.err.println("SimpleObjectPool.get(): " + pool.size() + " objects left") ;

        return object ;

    }

    public static void setDebug(boolean on) {
        debug = on ;
    }

}
