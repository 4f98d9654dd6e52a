/*
 * Starts the registry web app in embedded Jetty on a database folder that is new for each test
 * class, and gives subclasses helpers to talk to it. start() points xindice.db.home at a temp
 * folder and serves src/main/webapp under /RegistryServer on a loopback port; stop() shuts it down
 * after the class. JUnit runs start() before a subclass's own @BeforeClass methods, so those can
 * already post. post, get, errno and value send requests and pick results out of the answers with
 * regular expressions.
 */
package com.sun.registry_server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the web app in an embedded Jetty on a free loopback port, on a new
 * database folder, and talks HTTP to it.
 */
public abstract class RegistryTestCase {

    /**
     * It goes right after the element name inside a request's opening tag, hence the leading
     * space.
     */
    protected static final String UDDI = " generic=\"2.0\" xmlns=\"urn:uddi-org:api_v2\"";
    protected static Server server;
    protected static String base;
    protected static File home;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("registry").toFile();
        // The property must be set before the server starts so that the web app opens this folder.
        System.setProperty("xindice.db.home", home.getPath());
        // Port 0 asks for a free port, which is read back from the connector once the server has
        // started.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext app = new WebAppContext("src/main/webapp", "/RegistryServer");
        // Makes the web app load classes from the test classpath first.
        app.setParentLoaderPriority(true);
        server.setHandler(app);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/RegistryServer/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** POSTs body in a SOAP envelope and returns the answer. */
    protected static String post(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.setRequestProperty("SOAPAction", "\"\"");
        OutputStream out = c.getOutputStream();
        out.write(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
            + body + "</soap:Body></soap:Envelope>").getBytes("UTF-8"));
        out.close();
        return read(c);
    }

    protected static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so get() can return "302 " plus the Location header.
        c.setInstanceFollowRedirects(false);
        return c.getResponseCode() == 302 ? "302 " + c.getHeaderField("Location") : read(c);
    }

    private static String read(HttpURLConnection c) throws Exception {
        // For codes of 400 and up the body comes from the error stream, so fault answers are still
        // read.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }

    /** Creates the account uid (password pw) and returns a new token for it. */
    protected static String token(String uid, String pw) throws Exception {
        post("<userinfo><fname>F</fname><lname>L</lname><uid>" + uid + "</uid><passwd>" + pw + "</passwd></userinfo>");
        return value(post("<get_authToken" + UDDI + " userID=\"" + uid + "\" cred=\"" + pw + "\"/>"), "authInfo");
    }

    /** The errno of a dispositionReport or fault. */
    protected static String errno(String xml) {
        // The greedy .* makes the last errno in the text win; if there is no errno, nothing
        // matches and the whole input comes back unchanged.
        return xml.replaceAll("(?s).*errno=\"(\\d+)\".*", "$1");
    }

    /** The text of the first element name in xml, or null. */
    protected static String value(String xml, String name) {
        // The optional prefix lets a namespaced tag such as <uddi:authInfo> match too.
        Matcher m = Pattern.compile("<(\\w+:)?" + name + "[^>]*>([^<]*)<").matcher(xml);
        return m.find() ? m.group(2) : null;
    }
}
