/*
 * Fixed settings for the registry server, read through static getters: the operator name, the
 * store and authentication class names, the XML:DB driver, schemas and collections, a timeout, and
 * schema validation. Every value is a literal except the database home. That one comes from the
 * xindice.db.home system property.
 */
package com.sun.registry_server.common;

/**
 * The settings of the registry server: the operator, the store and
 * authentication classes, the XML:DB database and its collections, and
 * schema validation.
 **/

public class UDDIConstants {

    public static String getUddiOperator() {
        return "RegistryServer" ;
    }

    public static String getUddiStoreClass() {
        return "com.sun.registry_server.store.UDDIStore" ;
    }

    public static String getUddiAuthClass() {
        return "com.sun.registry_server.store.UDDIAuth" ;
    }

    public static String getDatabaseFilePath() {
        // Without the xindice.db.home property this is the relative path db, so the directory used
        // then depends on the process's working directory.
        return System.getProperty("xindice.db.home", "db") ;
    }

    public static String getDatabaseBootstrapFilePath() {
        return "WEB-INF/bootstrap" ;
    }

    public static String getXindiceDriver() {
        return "org.apache.xindice.client.xmldb.DatabaseImpl" ;
    }

    public static String getXmldbSchema() {
        return "xmldb" ;
    }

    public static String getXindiceSchema() {
        return "xindice-embed" ;
    }

    public static String getXindiceHostPort() {
        return "" ;
    }

    public static String getXindiceService() {
        return "" ;
    }

    public static String getXindiceRootCollection() {
        return "db" ;
    }

    public static String getAuthCollection() {
        return "auth" ;
    }

    public static String getCollectionId() {
        return "uddi" ;
    }

    public static int getDbTimeout() {
        return 30 ;
    }

    public static boolean getSchemaValidate() {
        // Validation is off, so the schema file named below is returned but not switched on by
        // this setting.
        return false ;
    }

    public static String getSchemaFile() {
        return "uddi_v2.xsd" ;
    }

}
