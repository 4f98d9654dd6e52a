/*
 * Covers the servlet's own entry points on a new database for this class: the collections created
 * at start, and faults for a wrong version and for unknown or unsupported requests. It also covers
 * accounts created and deleted by POST and by GET, issuing and discarding tokens, and the error
 * and redirect answers of GET paths.
 */
package com.sun.registry_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Start, faults, accounts and tokens, and the GET paths of the registry servlet. */
public class RegistryServerServletTest extends RegistryTestCase {

    /**
     * The root element chooses the operation, such as userinfo or userDelete.
     */
    private static String user(String root, String uid, String pw) {
        return "<" + root + "><fname>F</fname><lname>L</lname><uid>" + uid + "</uid><passwd>" + pw + "</passwd></" + root + ">";
    }

    @Test
    public void startImportsTheCollections() {
        assertTrue(new File(home, "db/auth").isDirectory());
        assertTrue(new File(home, "db/uddi").isDirectory());
    }

    @Test
    public void versionNamespaceAndUnknownRequestsAreFaults() throws Exception {
        // A generic version of 1.0 gives errno 10040.
        assertEquals("10040", errno(post("<find_business generic=\"1.0\" xmlns=\"urn:uddi-org:api_v2\"/>")));
        String unknown = post("<no_such_request" + UDDI + "/>");
        // An unknown element gives a Client fault that names it; find_relatedBusinesses gives
        // 10050.
        assertTrue(unknown.contains("Client") && unknown.contains("invalid request: no_such_request"));
        assertEquals("10050", errno(post("<find_relatedBusinesses" + UDDI + "><businessKey>K</businessKey></find_relatedBusinesses>")));
    }

    @Test
    public void accountsAreCreatedReplacedAndDeleted() throws Exception {
        assertEquals("0", errno(post(user("userinfo", "ann", "pw"))));
        // Posting the same account again answers 0, while another password for it gives 10140 and
        // an empty one gives 10150.
        assertEquals("0", errno(post(user("userinfo", "ann", "pw"))));
        assertEquals("10140", errno(post(user("userinfo", "ann", "wrong"))));
        assertEquals("10150", errno(post(user("userinfo", "ann", ""))));
        // Accounts can also be created and deleted by GET query parameters. Deleting with the
        // wrong password gives 10150, and once ben is deleted a token request for ben gives 10150.
        assertEquals("0", errno(get("userinfo?fname=B&lname=C&uid=ben&passwd=pw2")));
        assertEquals("10150", errno(post(user("userDelete", "ben", "pw"))));
        assertEquals("0", errno(get("userDelete?fname=B&lname=C&uid=ben&passwd=pw2")));
        assertEquals("10150", errno(post("<get_authToken" + UDDI + " userID=\"ben\" cred=\"pw2\"/>")));
    }

    @Test
    public void tokensAreHandedOutAndDiscarded() throws Exception {
        String token = token("cat", "pw");
        assertNotNull(token);
        String discard = "<discard_authToken" + UDDI + "><authInfo>" + token + "</authInfo></discard_authToken>";
        assertEquals("0", errno(post(discard)));
        // Discarding the same token a second time gives a Server fault.
        String dead = post(discard);
        assertTrue(dead.contains("Server") && dead.contains("the authentication token is not valid"));
    }

    @Test
    public void badGetsAreInvalidUrlsAndTheRootRedirects() throws Exception {
        // A path with no query reports "null"; missing fields or an unknown path give "invalid
        // URL"; the empty path answers with a 302 redirect.
        assertTrue(get("businessEntity").contains("invalid URL: businessEntity: null"));
        assertTrue(get("userinfo?uid=x").contains("invalid URL"));
        assertTrue(get("nothing?x=1").contains("invalid URL: nothing"));
        assertTrue(get("").startsWith("302 "));
    }
}
