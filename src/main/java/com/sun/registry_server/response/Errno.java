/*
 * Maps each error number to its errCode string through two parallel arrays that getErrCode
 * searches; UDDIResponse and UDDIStore use the constants in replies and faults.
 */
package com.sun.registry_server.response;

/**
 * The UDDI version 2 error numbers and their error codes.
 **/

public class Errno {

    public static final int E_SUCCESS = 0 ;
    public static final int E_UNRECOGNIZEDVERSION = 10040 ;
    public static final int E_UNSUPPORTED = 10050 ;
    public static final int E_USERMISMATCH = 10140 ;
    public static final int E_UNKNOWNUSER = 10150 ;
    public static final int E_INVALIDKEYPASSED = 10210 ;
    public static final int E_BUSY = 10400 ;
    public static final int E_FATALERROR = 10500 ;
    public static final int E_ASSERTIONNOTFOUND = 30000 ;
    public static final int E_INVALIDCOMPLETIONSTATUS = 30100 ;

    /**
     * NUMBERS and CODES must keep the same length and order, because getErrCode returns the CODES
     * entry at the index where NUMBERS matched.
     */
    private static final int[] NUMBERS = { E_SUCCESS, E_UNRECOGNIZEDVERSION,
      E_UNSUPPORTED, E_USERMISMATCH, E_UNKNOWNUSER, E_INVALIDKEYPASSED,
      E_BUSY, E_FATALERROR, E_ASSERTIONNOTFOUND, E_INVALIDCOMPLETIONSTATUS } ;

    private static final String[] CODES = { "E_success", "E_unrecognizedVersion",
      "E_unsupported", "E_userMismatch", "E_unknownUser", "E_invalidKeyPassed",
      "E_busy", "E_fatalError", "E_assertionNotFound", "E_invalidCompletionStatus" } ;

    /**
      * Returns the errCode of an error number, E_fatalError for an unknown one.
      */
    public static String getErrCode(int errno) {

        // Linear scan over the ten entries; for example 10140 matches index 3 and yields
        // E_userMismatch, while 42 matches nothing and falls through.
        for (int i = 0; i < NUMBERS.length; i++) {

            if (NUMBERS[i] == errno)
                return CODES[i] ;

        }

        return "E_fatalError" ;

    }

}
