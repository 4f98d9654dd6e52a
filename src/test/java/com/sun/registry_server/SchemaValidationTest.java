/*
 * Runs the registry with request validation turned on by a system property, and checks that an
 * invalid request faults while a valid one still gets a token.
 */
package com.sun.registry_server;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Requests and answers checked against the UDDI v2 schema. */
public class SchemaValidationTest extends RegistryTestCase {

    /**
     * This start() shadows the base one, so JUnit runs only this one; it sets the property before
     * starting the server.
     */
    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("com.sun.registry_server.schema.validate", "true");
        RegistryTestCase.start();
    }

    @AfterClass
    public static void validateNoMore() {
        // Clearing the property keeps later test classes in the same JVM from validating.
        System.clearProperty("com.sun.registry_server.schema.validate");
    }

    @Test
    public void invalidRequestsAreFaultsAndValidOnesPass() throws Exception {
        // get_authToken without userID; the fault names the missing attribute.
        String invalid = post("<get_authToken" + UDDI + " cred=\"pw\"/>");
        assertTrue(invalid.contains("Fault") && invalid.contains("userID"));
        assertTrue(token("dan", "pw").startsWith("authToken:"));
    }
}
