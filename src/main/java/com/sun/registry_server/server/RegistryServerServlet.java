/*
 * Serves a UDDI version 2 registry over HTTP: SOAP requests arrive by POST and simple detail or
 * user lookups arrive by GET, both become request objects run against an XML-database-backed
 * directory, and the results go back as SOAP envelopes. init copies JAXP settings from JNDI and
 * resolves a working path. It then creates the message factory and store properties, makes sure
 * the database directory and collections exist (importing them from bootstrap trees if not), and
 * fills a shared pool with eight store connections, which destroy drains. POST runs doPost,
 * onMessage, extractBodyContentsFromSoapMessage, mapDomToUddiRequest, doUddiTransaction and
 * uddiMessageToSoapDocument; GET runs doGet, mapUrlToUddiRequest and doUddiTransaction. Errors on
 * these paths become SOAPFaultException objects whose fault message is sent instead of a normal
 * reply, and the fields init fills are read on every request, so init must finish first.
 */
package com.sun.registry_server.server;

import com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl;
import com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl;
import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.base.BindingKey;
import com.sun.registry_server.base.BusinessKey;
import com.sun.registry_server.base.ServiceKey;
import com.sun.registry_server.base.TModelKey;
import com.sun.registry_server.base.UDDIObject;
import com.sun.registry_server.common.UDDIConstants;
import com.sun.registry_server.request.AddPublisherAssertions;
import com.sun.registry_server.request.DeleteBinding;
import com.sun.registry_server.request.DeleteBusiness;
import com.sun.registry_server.request.DeletePublisherAssertions;
import com.sun.registry_server.request.DeleteService;
import com.sun.registry_server.request.DeleteTModel;
import com.sun.registry_server.request.DeleteUserInfo;
import com.sun.registry_server.request.DiscardAuthToken;
import com.sun.registry_server.request.FindBinding;
import com.sun.registry_server.request.FindBusiness;
import com.sun.registry_server.request.FindService;
import com.sun.registry_server.request.FindTModel;
import com.sun.registry_server.request.GetAssertionStatusReport;
import com.sun.registry_server.request.GetAuthToken;
import com.sun.registry_server.request.GetBindingDetail;
import com.sun.registry_server.request.GetBusinessDetail;
import com.sun.registry_server.request.GetBusinessDetailExt;
import com.sun.registry_server.request.GetPublisherAssertions;
import com.sun.registry_server.request.GetRegisteredInfo;
import com.sun.registry_server.request.GetServiceDetail;
import com.sun.registry_server.request.GetTModelDetail;
import com.sun.registry_server.request.SaveBinding;
import com.sun.registry_server.request.SaveBusiness;
import com.sun.registry_server.request.SaveService;
import com.sun.registry_server.request.SaveTModel;
import com.sun.registry_server.request.SaveUserInfo;
import com.sun.registry_server.request.SetPublisherAssertions;
import com.sun.registry_server.request.UDDIRequest;
import com.sun.registry_server.response.Errno;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;
import com.sun.registry_server.util.ClientLocale;
import com.sun.registry_server.util.Schema;
import com.sun.registry_server.util.SimpleObjectPool;
import com.sun.xnode.XNode;
import com.sun.xnode.XNodeStoreImpl;
import com.sun.xnode.util.ErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xindice.tools.command.ImportTree;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmldb.api.base.Collection;

 /**
 * This class implements the Business Registry Servlet interface.  The
 * <code>onMessage</code> method for this class implements all of the UDDI
 * Publish, Inquiry, and Security API methods
 *
 **/

public class RegistryServerServlet extends HttpServlet  {

    /**
     * Created in init and used only by doPost to parse incoming messages; doUddiTransaction builds
     * responses with a factory of its own rather than this one.
     */
    protected MessageFactory msgFactory = null ;
    /**
     * Assigned at the start of init; every method logs through it, so init must run before any
     * other method here is called.
     */
    private Log log = null;

    /**
      * The <code>Properties</code> reference `props' is used to pass a small set
      * variables to the class as a parameter for a more consistent interface.
      */
    private Properties props = null ;

    /**
      * Boolean variable used to control the use of schema validation.
      */
    private boolean schemaValidate = false ;

    /**
      * String variable containing the name of the schema file.
      */
    private String schemaFile = null ;

    /**
     * Passed to debugSOAPMessage to pick the debug log level; it and its sibling are constant
     * values, which lets them serve as case labels in that method's switch.
     */
    private final short logDestination_DEBUG = 1 ;

    /**
     * Selects the error log level in debugSOAPMessage; validateSchema uses it so a message that
     * fails validation is dumped even when debug logging is off.
     */
    private final short logDestination_ERROR = 2 ;

    /**
     * Each error path looks up a key here twice, once with the default locale for the server log
     * and once with ClientLocale.get() for the text sent back to the caller.
     */
    private final String RESOURCE_BUNDLE =
      "com.sun.registry_server.server.LocalStrings" ;

    /**
     * Key in the parameter table handed to ImportTree.execute, holding the database URL of the
     * root collection that the bootstrap trees are imported into.
     */
    private static final String XINDICE_PARM_COLLECTION = "collection" ;
    /**
     * Key in the same table for the directory to import; checkDatabaseCollections overwrites it
     * between the auth and the UDDI import.
     */
    private static final String XINDICE_PARM_FILE_PATH = "filePath" ;
    /**
     * Base directory set in init and read by checkDatabaseCollections to locate the bootstrap
     * trees, so it must be set before that check runs.
     */
    private String realPath = null ;

    /**
     * Each name is looked up under java:comp/env/ and, when found with a non-empty value, copied
     * into a system property of the same name so JAXP factory lookups made through newInstance use
     * it.
     */
    private static final String[] JAXP_PROPERTY_NAMES =
    { "org.xml.sax.driver", "javax.xml.parsers.SAXParserFactory",
      "javax.xml.parsers.DocumentBuilderFactory",
      "javax.xml.transform.TransformerFactory" } ;

    /**
	 * Called to initialize this servlet.  All of the parameters that
     * Registry Server servlet requires are read from the UDDIConstants class.
     * The database collections are checked and the connection pool is filled.
     *
     * @param servletConfig	The configuration object for this servlet
     * @exception	ServletException
	 */
    public void init(ServletConfig servletConfig)
      throws ServletException {

        // Lets the base class keep the config, so getServletContext and getServletConfig work for
        // the rest of init and afterwards.
        super.init(servletConfig);

        // Fetched before anything else because every later step in init, including the JNDI loop,
        // logs through it.
        log = LogFactory.getLog("com.sun.registry_server");

        //
        // copy JAXP properties from the JNDI environment into system properties
        //

        try {
            // If the initial context cannot be created, the NamingException is caught below and
            // the whole JAXP copy is skipped with a warning; init then carries on with default
            // JAXP settings.
            InitialContext initialContext = new InitialContext();

            String jaxpContextName = null;
            String jaxpPropertyValue = null;

            for (int onProperty = 0;
                 onProperty < JAXP_PROPERTY_NAMES.length; onProperty++) {

                // For the third name this yields
                // "java:comp/env/javax.xml.parsers.DocumentBuilderFactory".
                jaxpContextName =
                    new StringBuffer().append("java:comp/env/").
                        append(JAXP_PROPERTY_NAMES[onProperty]).toString();

                log.trace(new StringBuffer().append("looking up JAXP property: \"").
                          append(JAXP_PROPERTY_NAMES[onProperty]).
                          append(" in the context: \"").append(jaxpContextName).
                          append("\"").toString());

                try {

                    // A name that is not bound throws NameNotFoundException and is treated as
                    // absent; any other NamingException escapes to the outer catch, so the names
                    // after it are not looked up.
                    jaxpPropertyValue = (String) initialContext.lookup(jaxpContextName);

                } catch (NameNotFoundException nameNotFoundException) {

                    jaxpPropertyValue = null ;

                }

                // Only a non-null, non-empty value is copied; otherwise any existing system
                // property of that name is left as it was.
                if ((jaxpPropertyValue != null) &&
                    (jaxpPropertyValue.length() != 0)) {

                    log.trace(new StringBuffer().append("setting JAXP property: \"").
                              append(JAXP_PROPERTY_NAMES[onProperty]).append("\"=\"").
                              append(jaxpPropertyValue).append("\"").toString());

                    System.setProperty(JAXP_PROPERTY_NAMES[onProperty],
                                       jaxpPropertyValue);

                } else {

                    log.trace("JAXP property was null or the empty String");

                }

            }

        } catch (NamingException namingException) {

            log.warn(new StringBuffer().
                          append("NamingException: ").
                          append(namingException.toString()).toString());

        }

        //
        // set real path to work directory
        //

        realPath = servletConfig.getServletContext().getRealPath("/");

        // getRealPath gives null when the web application is not available as a directory on disk,
        // so a fallback is needed for the bootstrap paths built later.
        if (realPath == null || realPath.length() == 0) {

            String jwsdpHome = System.getProperty("jwsdp.home");

            if (jwsdpHome != null && jwsdpHome.length() != 0) {

                // With jwsdp.home set to "/srv/jw" on a system using "/" as separator this gives
                // "/srv/jw/work/Catalina/localhost/RegistryServer"; with neither source set the
                // current directory "." is used.
                realPath =
                    new StringBuffer().append(jwsdpHome).
                        append(File.separator).append("work").
                        append(File.separator).append("Catalina").
                        append(File.separator).append("localhost").
                        append(File.separator).append("RegistryServer").toString();

            } else {

                realPath = ".";

            }

        }

        //
        // initialize MessageFactory
        //

        try {

            // A failure here is rethrown as ServletException carrying the localized
            // failedMessageFactory text followed by the cause's message, which ends init.
            msgFactory = MessageFactory.newInstance();

        } catch (SOAPException ex) {

            // Resource key looked up in the default locale only, since no client request exists
            // yet during init.
            String msgID =
              "RegistryServerServlet.failedMessageFactory" ;

            String message =
              new StringBuffer().
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE).
                  getString(msgID)).
                append(ex.getMessage()).toString() ;

            throw new ServletException(message);

        }

        // Must run before any request, because doUddiTransaction passes the resulting table to
        // every UDDIDirectory it creates.
        setProps() ;

        if (log.isTraceEnabled()) {

            log.trace(new StringBuffer().
                          append("RegistryServerServlet.init(...): ").
                          append(DateFormat.getDateTimeInstance().format(new Date())).append(", ").
                          append(System.getProperty("java.version", "java.version?")).append(", ").
                          append(System.getProperty("java.vendor", "java.vendor?")).append(", ").
                          append(System.getProperty("os.name", "os.name?")).append(", ").
                          append(System.getProperty("os.arch", "os.arch?")).append(", ").
                          append(System.getProperty("os.version", "os.version?")).toString());

        }

        // The directory check comes first and the collection check second, and both precede
        // filling the pool, since the collection check may import the collections the pooled
        // connections use; the collection check also needs realPath, set above.
        checkDatabaseFilePath();
        checkDatabaseCollections();

        if (log.isTraceEnabled()) {

            // Pool debugging is tied to trace logging and is switched on only when trace is
            // enabled.
            SimpleObjectPool.setDebug(true) ;

        }

        //
        // initialize connection pool
        //

        for (int onConnection = 1; onConnection <= 8; onConnection++) {

            // Eight connections are opened eagerly; the label carries the index 1 to 8 so trace
            // output from initializeDB shows which one is being opened, and a failure throws
            // ServletException out of init.
            SimpleObjectPool.put(initializeDB("RegistryServerServlet.init(...): connection: " +
                                              onConnection));

        }

        // get the required SystemProperties and store them in fields rather
        // than in static globals

        String validate = System.getProperty("com.sun.registry_server.schema.validate");

        // A non-empty system property wins over the UDDIConstants default; an empty string counts
        // as unset, the same rule as for the schema file below.
        if (validate == null || validate.equals(""))
            validate = Boolean.toString(UDDIConstants.getSchemaValidate());

        String file = System.getProperty("com.sun.registry_server.schema.file");

        if(file == null || file.equals(""))
            file = UDDIConstants.getSchemaFile();

        // parseBoolean returns true only for "true" in any letter case, so a value such as "yes"
        // or "1" turns validation off.
        this.schemaValidate = Boolean.parseBoolean(validate);
        this.schemaFile = file;

        if (log.isDebugEnabled()) {

            log.debug(new StringBuffer().
                          append("RegistryServerServlet.init(...) with schemaValidate = \"").
                          append(schemaValidate).append("\", schemaFile = \"").
                          append(schemaFile).append("\"").toString()) ;

        }

    }

    /**
     * Takes connections from the pool until get returns null and closes each; exceptions from
     * closeDB are dropped so one bad connection does not stop the rest from being closed.
     */
    public void destroy() {

        XNodeStoreImpl xNodeStoreImpl = null ;

        // The cast holds for what init puts in the pool, which is only objects returned by
        // initializeDB.
        while ((xNodeStoreImpl = (XNodeStoreImpl) SimpleObjectPool.get()) != null) {

            try {

                closeDB(xNodeStoreImpl,
                  "RegistryServerServlet.destroy()") ;

            } catch(Exception ex) {

            }

        }

    }

    /**
     * Replaces the factory doPost parses with; init assigns msgFactory itself, so a factory set
     * before init is overwritten there.
     */
    public void setMessageFactory(MessageFactory msgFactory) {
        this.msgFactory = msgFactory ;
    }

    /**
     * Copies the request's headers into SAAJ form, splitting each value at commas and trimming the
     * parts: "Accept: text/xml, application/soap" becomes two Accept entries, "text/xml" and
     * "application/soap". Only the first value per header name is read, and a header whose value
     * is empty yields no tokens and so is not copied.
     */
    protected static MimeHeaders getHeaders(HttpServletRequest req) {

        Enumeration headerNames = req.getHeaderNames() ;
        MimeHeaders headers = new MimeHeaders() ;

        while (headerNames.hasMoreElements()) {

            String headerName = (String) headerNames.nextElement() ;
            String headerValue = req.getHeader(headerName) ;
            StringTokenizer values = new StringTokenizer(headerValue, ",") ;

            while (values.hasMoreTokens()) {
                headers.addHeader(headerName, values.nextToken().trim()) ;
            }

        }

        return headers ;

    }

    /**
     * Writes SAAJ headers onto the HTTP response, joining several values of one name with bare
     * commas, so values "a" and "b" become "a,b". A name with n values is visited n times by the
     * iterator, but setHeader replaces rather than adds, so the response still ends with one
     * header holding the joined string.
     */
    protected static void putHeaders(
      MimeHeaders headers, HttpServletResponse res) {

        Iterator it = headers.getAllHeaders() ;

        while (it.hasNext()) {

            MimeHeader header = (MimeHeader) it.next() ;
            String[] values = headers.getHeader(header.getName()) ;

            // One value is written as is; getValue of this entry equals the only element of
            // values.
            if (values.length == 1)
              res.setHeader(header.getName(), header.getValue()) ;
            else {

                StringBuffer concat = new StringBuffer() ;
                int i = 0 ;

                while (i < values.length) {

                    if (i != 0)
                      concat.append(',') ;

                    concat.append(values[i++]) ;

                }

                res.setHeader(header.getName(), concat.toString()) ;

            }

        }

    }

    /**
      * This method is called from within doPost(...) and is responsible
      * for calling the actual methods that implement the UDDI APIs.
      *
      * @param request	A SOAP Message object containing whatever was POSTed
      * to this Servlet as a UDDI api request
      * @see com.sun.registry_server.response.UDDIResponse
      * @return  SOAPMessage
      */
    public SOAPMessage onMessage(SOAPMessage request) {

        SOAPMessage response = null;

        try {

            // The request is validated before it is parsed, so a validation failure reaches the
            // caller as the SOAPFaultException thrown by validateSchema.
            if (schemaValidate) {

                validateSchema(schemaFile, request) ;

            }

            if (log.isDebugEnabled()) {

                debugSOAPMessage(request,
                  "request", logDestination_DEBUG) ;

            }

            // Each of these three steps throws SOAPFaultException on bad input, so control jumps
            // straight to the first catch with a fault already built.
            Node uddiRequestAsDom = extractBodyContentsFromSoapMessage(request);

            UDDIRequest uddiRequest = mapDomToUddiRequest(uddiRequestAsDom);

            response = doUddiTransaction(uddiRequest);

        } catch (SOAPFaultException soapFaultException) {

            if (log.isTraceEnabled()) {

                log.debug("RegistryServerServlet.onMessage(...): catching SOAPFaultException") ;

            }

            // The fault built by whichever step failed becomes the reply, keeping its fault code
            // and error number.
            response = soapFaultException.getSOAPFaultMessage() ;

        } catch (Exception exception) {

            // Anything else, such as a runtime exception from a request constructor, becomes a
            // Server fault with E_FATALERROR whose detail is the full stack trace.
            String errorString =
              new StringBuffer().
                append("RegistryServerServlet.onMessage(...): ").
                append(exception.toString()).toString() ;

            log.error(errorString);

            StringWriter theStackTrace = new StringWriter() ;

            exception.printStackTrace(new PrintWriter(theStackTrace)) ;

            SOAPFaultException soapFaultException =
              new SOAPFaultException("Server",
                errorString, Errno.E_FATALERROR, theStackTrace.toString()) ;

            response = soapFaultException.getSOAPFaultMessage() ;

        }

        if (log.isDebugEnabled()) {

            debugSOAPMessage(response,
             "response", logDestination_DEBUG) ;

        }

        // A reply that fails validation here is only logged and still returned unchanged, unlike
        // doGet, which sends the validation fault instead.
        if (schemaValidate) {

            try {

                validateSchema(schemaFile, response);

            } catch (SOAPFaultException soapFaultException) {

                log.error(new StringBuffer().
                  append("RegistryServerServlet.onMessage(...): SOAPFaultException: validateSchema: ").
                  append(soapFaultException.toString()).toString()) ;

            }

        }

        return response;

    }

    /**
      * Handles HTTP GET requests.  It performs much the same function as
      * the doPost method except that the request is read from the URL
      * instead of a SOAP message.
      *
      * @param httpRequest	An HttpServletRequest object containing the
      * parameters from the GET HTTP request
      * @param httpResponse	The response the SOAP message is written to
      * @exception java.io.IOException
      * @exception   javax.servlet.ServletException
      */
    public void doGet(HttpServletRequest httpRequest,
        HttpServletResponse httpResponse)
        throws ServletException, IOException {

        SOAPMessage soapResponse = null ;

        try {

            // Recorded first so localized messages built later in this request use the client's
            // locale.
            ClientLocale.set(httpRequest.getLocale()) ;

            if (log.isDebugEnabled()) {

                // The leading slash is stripped only for this log line; the check below uses the
                // raw servlet path.
                String callType = httpRequest.getServletPath().replaceFirst("^/", "") ;
                String key = httpRequest.getQueryString() ;

                log.debug(new StringBuffer().
                  append("RegistryServerServlet.doGet(): request =\n").
                  append("\tcallType = \"").append(callType).append("\"\n").
                  append("\tkey = \"").append(key).append("\"").toString()) ;

            }

            String callType = httpRequest.getServletPath() ;

            // An empty path or a bare "/" (length 1) redirects to the site root and ends the call
            // before any lookup is made.
            if (callType == null || callType.length() <= 1) {

                httpResponse.sendRedirect("/") ;
                return ;

            }

            // The servlet path picks the request type and query parameters supply the key; an
            // unusable URL comes back as a SOAPFaultException caught below.
            UDDIRequest uddiRequest = mapUrlToUddiRequest(httpRequest);

            soapResponse = doUddiTransaction(uddiRequest);

        } catch (SOAPFaultException soapFaultException) {

            // Only SOAPFaultException is caught here; any other exception leaves doGet without a
            // response being written.
            soapResponse = soapFaultException.getSOAPFaultMessage() ;

        }

        if (log.isDebugEnabled()) {

            debugSOAPMessage(soapResponse,
             "response", logDestination_DEBUG) ;

        }

        //
        // validate response against schema; a validation fault replaces
        // the response
        //

        try {

            // Unlike onMessage, a reply that fails validation is replaced by the validation fault
            // before it is written.
            if (schemaValidate) {

                validateSchema(schemaFile, soapResponse) ;

            }

        }

        catch(SOAPFaultException soapFaultException) {

            soapResponse = soapFaultException.getSOAPFaultMessage() ;

        }

        //
        // format response as XML document
        //

        httpResponse.setContentType("text/xml; charset=\"utf-8\"") ;

        try {

            // The envelope is written directly; no SAAJ MIME headers are copied to the HTTP
            // response here, unlike doPost.
            soapResponse.writeTo(httpResponse.getOutputStream()) ;
            return ;

        } catch (SOAPException soapException) {

            // The cause is appended after a single space to both the logged and the client text;
            // the client text is the one carried by the ServletException.
            String value =
              new StringBuffer().
                append(" ").
                append(soapException.getMessage()).toString() ;

            String msgID =
              "RegistryServerServlet.failedSOAPMessageResponse" ;

            String log_message =
              new StringBuffer().
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE).
                  getString(msgID)).
                append(value).toString() ;

            String client_message =
              new StringBuffer().
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE,
                  ClientLocale.get()).getString(msgID)).
                append(value).toString() ;

            log.error(log_message) ;

            throw new ServletException(client_message);

        }

    }

    /**
      * This is the primary method of the Registry Server Servlet
      * and is called via HTTP POST.  The posted SOAP message is handed to
      * onMessage and the resulting SOAP message is written back with
      * HTTP status 200.
      *
      * @param req An HttpServletRequest object which
      * contains the SOAP message submitted as part of the POST HTTP request
      * @param resp The response the reply is written to
      * @exception   javax.servlet.ServletException
      */
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {

        try {

            // Recorded first so that localized messages built while handling this request use the
            // client's locale.
            ClientLocale.set(req.getLocale()) ;
            // The HTTP headers, Content-Type included, are handed to the factory so it can parse
            // the body.
            MimeHeaders headers = getHeaders(req) ;
            InputStream is = req.getInputStream() ;
            // Uses the factory created in init or set through setMessageFactory.
            SOAPMessage msg = msgFactory.createMessage(headers, is) ;
            SOAPMessage reply = onMessage(msg) ;

            // saveChanges brings the reply's MIME headers up to date, and it must run before
            // putHeaders copies them to the HTTP response.
            if (reply.saveRequired()) {

                reply.saveChanges() ;

            }

            // Status is always 200, including for SOAP faults, because onMessage turns errors into
            // fault messages rather than throwing.
            resp.setStatus(HttpServletResponse.SC_OK) ;
            putHeaders(reply.getMimeHeaders(), resp) ;
            OutputStream os = resp.getOutputStream() ;
            reply.writeTo(os) ;
            os.flush() ;
            return ;

        } catch(Exception ex) {

            // Any exception, including I/O errors on the streams, ends here; the cause is appended
            // after ": ", so a null message reads ": null".
            String value =
              new StringBuffer().
                append(": ").
                append(ex.getMessage()).toString() ;

            String msgID = "RegistryServerServlet.failedPOST" ;

            String log_message =
              new StringBuffer().
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE).
                  getString(msgID)).
                append(value).toString() ;

            String client_message =
              new StringBuffer().
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE,
                  ClientLocale.get()).getString(msgID)).
                append(value).toString() ;

            log.error(log_message) ;

            throw new ServletException(client_message);

        }

    }

    /**
      * This method is called from within onMessage and doGet and
      * is responsible for making calls to the Business Registry to execute
      * V2 UDDI methods and to return the result as a SOAP message.
      *
      * @param uddiRequest A UDDIRequest object containing the request object
      * @see com.sun.registry_server.request.UDDIRequest
      * @see com.sun.registry_server.response.UDDIResponse
      * @exception   SOAPFaultException
      * @return  SOAPMessage
      */
    protected SOAPMessage doUddiTransaction(UDDIRequest uddiRequest)
        throws com.sun.registry_server.SOAPFaultException {

        SOAPMessage response = null ;
        UDDIResponse uddiResponse = null ;

        try {

            // A new directory is built for each request from the properties that setProps filled
            // during init.
            UDDIDirectory directory = new UDDIDirectory(props, null, null) ;
            uddiResponse = directory.executeRequest(uddiRequest) ;

            // A null result is reported with the noCredentials message as a Server fault with
            // E_FATALERROR.
            if (uddiResponse == null) {

                String msgID =
                  "RegistryServerServlet.noCredentials" ;

                String log_message =
                  ResourceBundle.getBundle(RESOURCE_BUNDLE).getString(msgID) ;

                String client_message =
                  ResourceBundle.getBundle(RESOURCE_BUNDLE,
                    ClientLocale.get()).getString(msgID) ;

                log.error(log_message) ;

                throw new SOAPFaultException("Server",
                  client_message, Errno.E_FATALERROR,
                  "RegistryServerServlet.doUddiTransaction(...)") ;

            }

            //
            // marshal response as XML document
            //

            Document soapDocument = uddiMessageToSoapDocument(uddiResponse);

            //
            // convert response from DOM document to SOAP message
            //

            DOMSource responseDomSource = new DOMSource(soapDocument) ;
            // A fresh factory is made for each response rather than reusing msgFactory.
            MessageFactory messageFactory = MessageFactory.newInstance() ;
            response = messageFactory.createMessage() ;
            SOAPPart soapPart = response.getSOAPPart() ;

            // The envelope DOM becomes the SOAP part's content, and saveChanges then brings the
            // message's headers up to date before callers write it out.
            soapPart.setContent(responseDomSource) ;
            response.saveChanges() ;

        } catch(SOAPFaultException soap) {

            // Faults already built are passed on unchanged so their fault code and error number
            // are not replaced by the generic Server fault below.
            throw soap ;

        } catch(Exception exception) {

            // Other failures, including the ServletException from uddiMessageToSoapDocument,
            // become a Server fault with E_FATALERROR and the exception's toString as text.
            String message = exception.toString() ;
            log.error(message);

            throw new SOAPFaultException("Server", message,
              Errno.E_FATALERROR, "RegistryServerServlet.doUddiTransaction(...)") ;

        }

        return response ;

    }

    /**
     * Builds a SOAP 1.1 envelope DOM holding an empty Header followed by a Body that wraps the
     * response object's own DOM; a parser setup failure is thrown as ServletException, which
     * doUddiTransaction turns into a Server fault.
     */
    protected Document uddiMessageToSoapDocument(UDDIObject uddiObject)
        throws javax.servlet.ServletException
    {
        DocumentBuilder documentBuilder = null;
        try {
            // A specific DOM builder class is used here, so the JAXP system properties set in init
            // do not affect it; namespace awareness is what the createElementNS calls below depend
            // on.
            DocumentBuilderFactory documentBuilderFactory
                = new DocumentBuilderFactoryImpl();
            documentBuilderFactory.setNamespaceAware(true);
            documentBuilderFactory.setValidating(false);
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException parserConfigurationException) {
            String message
                = new StringBuffer()
                    .append("ParserConfigurationException in "
                            + "uddiMessageToSoapDocument: ")
                    .append(parserConfigurationException.getMessage())
                    .toString();
            log.error(message);
            throw new ServletException(message);
        }

        DOMImplementation domImplementation =
            documentBuilder.getDOMImplementation();

        //
        // the next step is to create a new DOM Document Instance
        //

        DocumentType documentType = domImplementation.createDocumentType(
            "qualifiedName", "publicID", "systemID");

        // createDocument needs a root element, so a placeholder root is made here with dummy
        // names; it is removed before the real envelope is added.
        Document soapDocument = domImplementation.createDocument("namespaceURI",
            "qualifiedName", documentType);

        //
        // replace the placeholder root with a SOAP envelope holding a header
        // and a body that wraps the UDDI message
        //

        Element tmpElement = soapDocument.getDocumentElement();
        // A DOM document may hold only one element child, so the placeholder has to go before the
        // envelope can be appended.
        soapDocument.removeChild(tmpElement);

        String soapEnvelopeNamespace = "http://schemas.xmlsoap.org/soap/envelope/" ;
        Element envelope =
          soapDocument.createElementNS(soapEnvelopeNamespace, "soap-env:Envelope");
        // createElementNS does not add a namespace declaration by itself, so the soap-env prefix
        // is declared explicitly for the serialized envelope to be well formed.
        envelope.setAttributeNS("http://www.w3.org/2000/xmlns/",
          "xmlns:soap-env", soapEnvelopeNamespace);

        Element header =
          soapDocument.createElementNS(soapEnvelopeNamespace, "soap-env:Header");
        Element body =
          soapDocument.createElementNS(soapEnvelopeNamespace, "soap-env:Body");

        // Header is appended before Body so the two appear in that order inside the envelope, as
        // SOAP requires.
        envelope.appendChild(header);

        Document uddiObjectDocument = uddiObject.toDOM();
        Element uddiObjectRoot = uddiObjectDocument.getDocumentElement();
        // A node from another document cannot be appended directly, so the response root is
        // deep-copied into this document first.
        Node uddiObjectNode = soapDocument.importNode(uddiObjectRoot, true);

        body.appendChild(uddiObjectNode);
        envelope.appendChild(body);
        soapDocument.appendChild(envelope);

        return soapDocument;

    }

    /**
      * This method is called from within onMessage and is responsible for
      * extracting the UDDI message from the body of the SOAPMessage object
      * and checking its UDDI version and namespace.
      *
      * @param message A SOAP Message object containing the body and the parameters
      * @see javax.xml.soap.SOAPMessage
      * @exception   SOAPFaultException
      * @return  Node
      */
    protected Node extractBodyContentsFromSoapMessage(SOAPMessage message)
        throws com.sun.registry_server.SOAPFaultException {

        Node uddiMessageNode = null ;

        try {

            // getContent returns a Source of unknown kind; the identity transform below turns it
            // into a DOM document whatever its kind.
            SOAPPart soapPart = message.getSOAPPart() ;
            Source contentAsSource = soapPart.getContent() ;

            DOMResult domResult = new DOMResult();
            // A transformer made without a stylesheet copies its input unchanged into the
            // DOMResult.
            TransformerFactory transformerFactory = new TransformerFactoryImpl();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(contentAsSource, domResult);
            Document document = (Document)domResult.getNode();
            String soapEnvelopeNamespace = "http://schemas.xmlsoap.org/soap/envelope/" ;
            // Body is found by SOAP envelope namespace and local name, and the first match is
            // used.
            NodeList nodeList =
                document.getElementsByTagNameNS(soapEnvelopeNamespace, "Body");
            Element soapBodyElement = (Element)nodeList.item(0);
            // The "*" query lists all descendant elements in document order, so item(0) is the
            // first element inside Body, the UDDI request root; an empty Body leaves it null, the
            // getNodeName call below then throws, and the request ends as a Server fault.
            NodeList soapBodyElements = soapBodyElement.getElementsByTagName("*");
            uddiMessageNode = soapBodyElements.item(0);

            //
            // check version
            //

            if ( !uddiMessageNode.getNodeName().trim().equals("userinfo") &&
                 !uddiMessageNode.getNodeName().trim().equals("userDelete")) {

                // Reached for every root except userinfo and userDelete; getNodeName includes any
                // prefix, so a root written as "u:userinfo" is not exempt and must pass the
                // version check.
                NamedNodeMap attributes = uddiMessageNode.getAttributes() ;
                Node generic = attributes.getNamedItem("generic") ;
                // A missing generic attribute leaves the empty string, which fails the check
                // below.
                String genericValue = "" ;

                if (generic != null)
                    genericValue = generic.getNodeValue() ;

                String namespaceUri = uddiMessageNode.getNamespaceURI() ;

                if (namespaceUri == null)
                    namespaceUri = "" ;

                // Both must match: generic="2.0" with namespace urn:uddi-org:api_v2 passes, while
                // generic="1.0" with urn:uddi-org:api_v1 gives a Client fault with
                // E_UNRECOGNIZEDVERSION whose text ends with `: "1.0", urn:uddi-org:api_v1`.
                if ( !(genericValue.equals("2.0") &&
                       namespaceUri.equals("urn:uddi-org:api_v2"))) {

                    String value =
                      new StringBuffer().
                        append(": \"").
                        append(genericValue).
                        append("\", ").
                        append(namespaceUri).toString() ;

                    String msgID =
                      "RegistryServerServlet.invalidVersionNamespace" ;

                    String log_message =
                      new StringBuffer().
                        append(ResourceBundle.getBundle(RESOURCE_BUNDLE).
                          getString(msgID)).
                        append(value).toString() ;

                    String client_message =
                      new StringBuffer().
                        append(ResourceBundle.getBundle(RESOURCE_BUNDLE,
                          ClientLocale.get()).getString(msgID)).
                        append(value).toString() ;

                    log.error(log_message) ;

                    throw new SOAPFaultException("Client",
                      client_message, Errno.E_UNRECOGNIZEDVERSION,
                      "RegistryServerServlet.extractBodyContentsFromSoapMessage(...)");

                }

            }

            return uddiMessageNode ;

        } catch (SOAPFaultException soapFaultException) {

            // The version fault is passed on unchanged so it stays a Client fault rather than
            // becoming a Server one.
            throw soapFaultException ;

        } catch (Exception exception) {

            // Other failures, such as a Body with no elements, become a Server fault with
            // E_FATALERROR.
            log.error(exception.toString());

            throw new SOAPFaultException("Server",
              exception.toString(), Errno.E_FATALERROR,
              "RegistryServerServlet.extractBodyContentsFromSoapMessage(...)");

        }

    }

    /**
      * Maps the root element of a UDDI request to the matching
      * <code>UDDIRequest</code> object.  Unsupported and unknown requests
      * are answered with a SOAP fault.
      *
      * @param uddiRequestAsDom The root node of the UDDI request
      * @see com.sun.registry_server.request.UDDIRequest
      * @exception   SOAPFaultException
      * @return  UDDIRequest
      */

    protected UDDIRequest mapDomToUddiRequest(Node uddiRequestAsDom)
        throws com.sun.registry_server.SOAPFaultException {

        // The local name is used, so any namespace prefix on the root is ignored here; each
        // comparison below is exact and case-sensitive.
        String rootNodeName = uddiRequestAsDom.getLocalName();

        if (rootNodeName.equals("add_publisherAssertions")) {
            return new AddPublisherAssertions(uddiRequestAsDom);
	}

        if (rootNodeName.equals("delete_binding")) {
            return new DeleteBinding(uddiRequestAsDom);
	}

        if (rootNodeName.equals("delete_business")) {
            return new DeleteBusiness(uddiRequestAsDom);
	}

        if (rootNodeName.equals("delete_publisherAssertions")) {
            return new DeletePublisherAssertions(uddiRequestAsDom);
	}

        if (rootNodeName.equals("delete_service")) {
            return new DeleteService(uddiRequestAsDom);
	}

        if (rootNodeName.equals("delete_tModel")) {
            return new DeleteTModel(uddiRequestAsDom);
	}

        if (rootNodeName.equals("userDelete")) {
            return new DeleteUserInfo(uddiRequestAsDom);
	}

        if (rootNodeName.equals("discard_authToken")) {
            return new DiscardAuthToken(uddiRequestAsDom);
	}

        if (rootNodeName.equals("find_binding")) {
            return (new FindBinding(uddiRequestAsDom));
	}

        if (rootNodeName.equals("find_business")) {
            return (new FindBusiness(uddiRequestAsDom));
	}

        // This request type is recognized but rejected as a Client fault with E_UNSUPPORTED; the
        // client text, which begins with this method's name, is also used as the fault detail.
        if (rootNodeName.equals("find_relatedBusinesses")) {

            String message = "RegistryServerServlet.mapDomToUddiRequest(...): " ;

            String value =
              new StringBuffer().
              append(": ").
              append(rootNodeName).toString() ;

            String msgID = "RegistryServerServlet.unsupported" ;

            String log_message =
              new StringBuffer().
                append(message).
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE).
                  getString(msgID)).
                append(value).toString() ;

            String client_message =
              new StringBuffer().
                append(message).
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE,
                  ClientLocale.get()).getString(msgID)).
                append(value).toString() ;

            log.error(log_message) ;

            throw new SOAPFaultException("Client",
              client_message, Errno.E_UNSUPPORTED,
              client_message) ;

        }

        if (rootNodeName.equals("find_service")) {
            return (new FindService(uddiRequestAsDom));
	}

        if (rootNodeName.equals("find_tModel")) {
            return (new FindTModel(uddiRequestAsDom));
	}

        if (rootNodeName.equals("get_assertionStatusReport")) {
            return new GetAssertionStatusReport(uddiRequestAsDom);
	}

        if (rootNodeName.equals("get_authToken")) {
            return new GetAuthToken(uddiRequestAsDom);
	}

        if (rootNodeName.equals("get_bindingDetail")) {
            return new GetBindingDetail(uddiRequestAsDom);
	}

        if (rootNodeName.equals("get_businessDetail")) {
            return new GetBusinessDetail(uddiRequestAsDom);
	}

        if (rootNodeName.equals("get_businessDetailExt")) {
            return new GetBusinessDetailExt(uddiRequestAsDom);
	}

        if (rootNodeName.equals("get_publisherAssertions")) {
            return new GetPublisherAssertions(uddiRequestAsDom);
	}

        if (rootNodeName.equals("get_registeredInfo")) {
            return new GetRegisteredInfo(uddiRequestAsDom);
	}

        if (rootNodeName.equals("get_serviceDetail")) {
            return new GetServiceDetail(uddiRequestAsDom);
	}

        if (rootNodeName.equals("get_tModelDetail")) {
            return new GetTModelDetail(uddiRequestAsDom);
	}

        if (rootNodeName.equals("save_binding")) {
            return new SaveBinding(uddiRequestAsDom);
	}

        if (rootNodeName.equals("save_business")) {
            return new SaveBusiness(uddiRequestAsDom);
	}

        if (rootNodeName.equals("save_service")) {
            return new SaveService(uddiRequestAsDom);
	}

        if (rootNodeName.equals("save_tModel")) {
            return new SaveTModel(uddiRequestAsDom);
	}

        if (rootNodeName.equals("userinfo")) {
            return new SaveUserInfo(uddiRequestAsDom);
	}

        if (rootNodeName.equals("set_publisherAssertions")) {
            return new SetPublisherAssertions(uddiRequestAsDom);
	}

        // Any name not matched above, for example find_foo, gives a Client fault with E_FATALERROR
        // and the invalidRequest text followed by ": find_foo".
        String value =
          new StringBuffer().
            append(": ").
            append(rootNodeName).toString() ;

        String msgID = "RegistryServerServlet.invalidRequest" ;

        String log_message =
          new StringBuffer().
            append(ResourceBundle.getBundle(RESOURCE_BUNDLE).
              getString(msgID)).
            append(value).toString() ;

        String client_message =
          new StringBuffer().
            append(ResourceBundle.getBundle(RESOURCE_BUNDLE,
              ClientLocale.get()).getString(msgID)).
            append(value).toString() ;

        log.error(log_message) ;

        throw new SOAPFaultException("Client",
          client_message, Errno.E_FATALERROR,
          "RegistryServerServlet.mapDomToUddiRequest(...)") ;

    }

    /**
     * Maps a GET such as /businessService?serviceKey=K to a GetServiceDetail holding ServiceKey K;
     * the path picks one of seven request types, and an unknown path or a missing parameter leaves
     * uddiRequest null and ends in a Server fault.
     */
    protected UDDIRequest mapUrlToUddiRequest(HttpServletRequest httpRequest)
        throws com.sun.registry_server.SOAPFaultException {

        UDDIRequest uddiRequest = null;
        // Dropping the first character assumes the leading slash; doGet redirects paths of length
        // one or less before calling here, so a non-empty remainder exists.
        String callType = httpRequest.getServletPath().substring(1);
        String key = null ;
        // The four detail lookups read one key parameter each; the parameter name follows the
        // entity type, such as businessKey for both business variants.
        if ("businessEntity".equals(callType)) {
            key = httpRequest.getParameter("businessKey");
            if (key != null) {
                uddiRequest = new GetBusinessDetail();
                ((GetBusinessDetail)uddiRequest)
                    .addBusinessKey(new BusinessKey(key));
            }
        }
        else if ("businessEntityExt".equals(callType)) {
            key = httpRequest.getParameter("businessKey");
            if (key != null) {
                uddiRequest = new GetBusinessDetailExt();
                ((GetBusinessDetailExt)uddiRequest)
                    .addBusinessKey(new BusinessKey(key));
            }
        }
        else if ("businessService".equals(callType)) {
            key = httpRequest.getParameter("serviceKey");
            if (key != null) {
                uddiRequest = new GetServiceDetail();
                ((GetServiceDetail)uddiRequest)
                    .addServiceKey(new ServiceKey(key));
            }
        }
        else if ("bindingTemplate".equals(callType)) {
            key = httpRequest.getParameter("bindingKey");
            if (key != null) {
                uddiRequest = new GetBindingDetail();
                ((GetBindingDetail)uddiRequest)
                    .addBindingKey(new BindingKey(key));
            }
        }
        else if ("userDelete".equals(callType)) {
            // All four parameters are required; if any is absent no request is built and key stays
            // null, so the fault text ends in ": null".
            String fname = httpRequest.getParameter("fname");
            String lname = httpRequest.getParameter("lname");
            String uid = httpRequest.getParameter("uid");
            String passwd = httpRequest.getParameter("passwd");
            if (fname != null &&
                    lname != null &&
                    uid != null &&
                    passwd != null) {
                uddiRequest = new DeleteUserInfo(fname, lname, uid, passwd);
            }
        }
        else if ("userinfo".equals(callType)) {
            String fname = httpRequest.getParameter("fname");
            String lname = httpRequest.getParameter("lname");
            String uid = httpRequest.getParameter("uid");
            String passwd = httpRequest.getParameter("passwd");
            if (fname != null &&
                    lname != null &&
                    uid != null &&
                    passwd != null) {
                uddiRequest = new SaveUserInfo(fname, lname, uid, passwd);
            }
        }
        else if ("tModel".equals(callType)) {
            key = httpRequest.getParameter("tModelKey");
            if (key != null) {
                uddiRequest = new GetTModelDetail();
                ((GetTModelDetail)uddiRequest)
                    .addTModelKey(new TModelKey(key));
            }
        }
        // The fault text shows the path and key, for example ": tModel: null" when tModelKey is
        // absent; this is reported as a Server fault, not a Client one.
        if (uddiRequest == null) {

            String value =
              new StringBuffer().append(": ").
                append(callType).append(": ").
                append(key).toString() ;

            String msgID = "RegistryServerServlet.invalidURL" ;

            String log_message =
              new StringBuffer().
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE).
                  getString(msgID)).
                append(value).toString() ;

            String client_message =
              new StringBuffer().
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE,
                  ClientLocale.get()).getString(msgID)).
                append(value).toString() ;

            log.error(log_message) ;

            throw new SOAPFaultException("Server",
              client_message, Errno.E_FATALERROR,
              "RegistryServerServlet.mapUrlToUddiRequest(...)");

        }

        return uddiRequest;

    }

    /**
     * Builds a new table on each call with the operator, store class and auth class from
     * UDDIConstants; doUddiTransaction passes it to every UDDIDirectory.
     */
    protected void setProps() {

        props = new Properties() ;
        props.put("uddi.operator", UDDIConstants.getUddiOperator()) ;
        props.put("uddi.store.class", UDDIConstants.getUddiStoreClass()) ;
        props.put("uddi.auth.class", UDDIConstants.getUddiAuthClass()) ;

    }

    /**
     * Creates the database directory with any missing parents if it does not exist; if that fails,
     * the ServletException thrown here ends init. A path that exists is accepted as it is.
     */
    protected void checkDatabaseFilePath()
      throws ServletException {

        File databaseFilePath = new File(UDDIConstants.getDatabaseFilePath()) ;

        if (log.isTraceEnabled()) {

            log.trace(new StringBuffer().
              append("RegistryServerServlet.checkDatabaseFilePath(): ").
              append("testing for existence of: \"").
              append(databaseFilePath.getAbsolutePath()).
              append("\"").toString()) ;

        }

        if (!databaseFilePath.exists()) {

            log.info(new StringBuffer().
              append("RegistryServerServlet.checkDatabaseFilePath(): ").
              append("database file path doesn't exist and will be created: ").
              append(databaseFilePath.getAbsolutePath()).toString()) ;

            if (!databaseFilePath.mkdirs()) {

                String message =
                  new StringBuffer().
                    append("RegistryServerServlet.checkDatabaseFilePath(): ").
                    append("database file path doesn't exist and ").
                    append("cannot be created: ").
                    append(databaseFilePath.getAbsolutePath()).toString() ;

                log.fatal(message) ;

                throw new ServletException(message) ;

            }

        } else {

            log.debug(new StringBuffer().
              append("RegistryServerServlet.checkDatabaseFilePath(): ").
              append("database file path already exists: ").
              append(databaseFilePath.getAbsolutePath()).toString()) ;

        }

    }

    /**
     * Probes the database by opening a connection and fetching both collections; if the connection
     * or either collection is missing, both bootstrap trees are imported, and the probe
     * connection, if one was opened, is closed at the end.
     */
    protected void checkDatabaseCollections()
      throws ServletException {

        XNodeStoreImpl databaseExists = null ;
        Collection authCollection = null ;
        Collection uddiCollection = null ;

        if (log.isTraceEnabled()) {

            log.trace(new StringBuffer().
              append("RegistryServerServlet.checkDatabaseCollections(): ").
              append("testing for existence of: \"").
              append(UDDIConstants.getAuthCollection()).
              append("\", \"").
              append(UDDIConstants.getCollectionId()).
              append("\"").toString()) ;

        }

        try {

            // A connection failure throws ServletException, which the empty catch below absorbs,
            // leaving databaseExists null so the import path is taken.
            databaseExists = initializeDB("RegistryServerServlet.checkDatabaseCollections(): testing for existence of database/collections") ;

            if (databaseExists != null) {

                authCollection =
                  databaseExists.getCollection(UDDIConstants.getAuthCollection()) ;

                uddiCollection =
                  databaseExists.getCollection(UDDIConstants.getCollectionId()) ;

            }

        } catch (Exception databaseException) {

        }

        // Any one of the three being null triggers the import of both collections, not only the
        // missing one.
        if ((databaseExists == null) || (authCollection == null) || (uddiCollection == null)) {

            // Joins realPath and the bootstrap path with one slash when neither side has it:
            // "/app" with "b" gives "/app/b", and "/app/" with "b" gives "/app/b" too; when both
            // sides carry a slash the result contains "//".
            String bootstrapFilePath =
              (!realPath.endsWith("/") && !UDDIConstants.getDatabaseBootstrapFilePath().startsWith("/"))
                ? new StringBuffer().append(realPath).append("/").append(UDDIConstants.getDatabaseBootstrapFilePath()).toString()
                : new StringBuffer().append(realPath).append(UDDIConstants.getDatabaseBootstrapFilePath()).toString() ;

            // Resolves to bootstrap path, root collection name and auth collection name joined by
            // slashes; the UDDI path below differs only in its last part.
            String authCollectionPath =
              new StringBuffer().
                append(bootstrapFilePath).
                append("/").
                append(UDDIConstants.getXindiceRootCollection()).
                append("/").
                append(UDDIConstants.getAuthCollection()).toString() ;

            String uddiCollectionPath =
              new StringBuffer().
                append(bootstrapFilePath).
                append("/").
                append(UDDIConstants.getXindiceRootCollection()).
                append("/").
                append(UDDIConstants.getCollectionId()).toString() ;

            log.info(new StringBuffer().
              append("RegistryServerServlet.checkDatabaseCollections(): ").
              append("database/collections don't exist, creating them from ").
              append(authCollectionPath).append(", ").
              append(uddiCollectionPath).toString()) ;

            final Hashtable commandParms = new Hashtable() ;

            commandParms.put(
              XINDICE_PARM_COLLECTION,
                new StringBuffer().
                  append(UDDIConstants.getXindiceSchema()).
                  append("://").
                  append(UDDIConstants.getXindiceHostPort()).
                  append("/").
                  append(UDDIConstants.getXindiceRootCollection()).
                    toString()) ;

            commandParms.put("extension", "") ;

            ImportTree importTree = new ImportTree() ;

            try {

                // The same table serves both imports, so the auth collection is imported first and
                // the file path is then overwritten for the UDDI one.
                commandParms.put(XINDICE_PARM_FILE_PATH, authCollectionPath) ;

                // The ServletException thrown on a false result is itself caught by the handler
                // below, which logs again and throws a new ServletException carrying the command
                // table and this exception's text.
                if (!importTree.execute(commandParms)) {

                    String message =
                      new StringBuffer().
                        append("RegistryServerServlet.checkDatabaseCollections(): ").
                        append(commandParms.toString()).
                        append(", failed to bootstrap auth collection into existence.").
                        toString() ;

                    log.fatal(message) ;

                    throw new ServletException(message) ;

                }

                commandParms.put(XINDICE_PARM_FILE_PATH, uddiCollectionPath) ;

                if (!importTree.execute(commandParms)) {

                    String message =
                      new StringBuffer().
                        append("RegistryServerServlet.checkDatabaseCollections(): ").
                        append(commandParms.toString()).
                        append(", failed to bootstrap uddi collection into existence.").
                        toString() ;

                    log.fatal(message) ;

                    throw new ServletException(message) ;

                }

            } catch (Exception xindiceException) {

                String message =
                  new StringBuffer().
                    append("RegistryServerServlet.checkDatabaseCollections(): ").
                    append("Command = \"").
                    append(commandParms.toString()).
                    append("\", ").
                    append("Exception: ").
                    append(xindiceException.toString()).toString() ;

                log.fatal(message) ;

                throw new ServletException(message) ;

            }

        }

        // The probe connection is closed only if one was opened; closeDB throws ServletException
        // if that connection is no longer connected.
        if (databaseExists != null) {

            closeDB(databaseExists,
              "RegistryServerServlet.checkDatabaseCollections(): testing for existence of database") ;

        }

    }

    /**
     * Builds a Schema from the file name on each call and validates the message; on failure the
     * message is logged at error level before the fault is passed on to the caller.
     */
    protected void validateSchema(String schemaFile, SOAPMessage message)
    throws SOAPFaultException {

            try {

                if (log.isDebugEnabled()) {

                    log.debug(new StringBuffer().
                      append("RegistryServerServlet.validateSchema(...) schemaFile = \"").
                      append(schemaFile).append("\"").toString()) ;

                }

                Schema schema = new Schema(schemaFile);
                schema.validate(message);

            } catch(SOAPFaultException soapFaultException) {

                debugSOAPMessage(message,
                  "unable to validate", logDestination_ERROR) ;

                throw soapFaultException ;

            }

    }

    /**
     * Serializes the whole message into memory and logs it with the comment as a label; any
     * exception is logged and never thrown, so logging cannot change a reply. The bytes become
     * text in the platform default charset.
     */
    protected void debugSOAPMessage(SOAPMessage soapMessage,
      String comment, short logDestination) {

        ByteArrayOutputStream logMessage = new ByteArrayOutputStream() ;
        String logOutput = null ;

        try {

            soapMessage.writeTo(logMessage);
            logMessage.flush() ;

            logOutput =
              new StringBuffer().
                append("RegistryServerServlet: ").
                append(comment).append(": ").
                append(logMessage.toString()).toString() ;

            switch (logDestination) {

                case logDestination_DEBUG: {

                    log.debug(logOutput) ;
                    break ;

                }

                case logDestination_ERROR: {

                    log.error(logOutput) ;
                    break ;

                }

                // Reached only for a destination code other than the two constants; the message
                // itself is then not logged, only the invalidCall text.
                default: {

                    String msgID =
                      "RegistryServerServlet.invalidCall" ;

                    String message =
                      new StringBuffer().
                        append("RegistryServerSevlet.debugSOAPMessage(...): ").
                        append(ResourceBundle.getBundle(RESOURCE_BUNDLE).
                          getString(msgID)).toString() ;

                    log.error(message) ;

                }

            }

            logMessage.close() ;

        } catch (Exception exception) {

            String value =
              new StringBuffer().
                append(" \"").
                append(comment).
                append("\"").toString() ;

            String msgID =
              "RegistryServerServlet.debugSOAPMessageOutputError" ;

            String message =
              new StringBuffer().
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE).
                  getString(msgID)).
                append(value).toString() ;

            log.error(message) ;

        }

    }

    /**
     * Opens one store connection: driver, root location, connect with the timeout from
     * UDDIConstants, then namespace prefixes; any failure is rethrown as ServletException with the
     * cause, the caller's label and the failedConnect text.
     */
    private XNodeStoreImpl initializeDB(String message)
      throws ServletException {

         ErrorHandler errorHandler = new ErrorHandler() ;

         int timeout = UDDIConstants.getDbTimeout() ;

        int debug = 0 ;

        XNodeStoreImpl xNodeStoreImpl = null ;

        if (log.isTraceEnabled()) {

            log.trace(
              new StringBuffer().
                append("RegistryServerSevlet.initializeDB(...): on entry, ").
                append(message).toString()) ;

        }

        // Store debugging is on (1) only while trace logging is enabled, otherwise off (0).
        if (log.isTraceEnabled()) {

            debug = 1 ;

        } else {

            debug = 0 ;

        }

        try {

            xNodeStoreImpl =
              new XNodeStoreImpl(errorHandler, null, debug) ;

            xNodeStoreImpl.setDriver(UDDIConstants.getXindiceDriver()) ;

            xNodeStoreImpl.setRoot(UDDIConstants.getXmldbSchema(),
                UDDIConstants.getXindiceSchema(),
                UDDIConstants.getXindiceHostPort(),
                UDDIConstants.getXindiceService(),
                UDDIConstants.getXindiceRootCollection()) ;

            // Connection happens before the namespaces are registered.
            xNodeStoreImpl.connect(timeout) ;

            // The UDDI v2 namespace is registered under both the empty prefix and "uddi".
            xNodeStoreImpl.setNamespace("",
              "urn:uddi-org:api_v2") ;

            xNodeStoreImpl.setNamespace("uddi",
              "urn:uddi-org:api_v2") ;

            xNodeStoreImpl.setNamespace(
              XNode.XMLNS_pfx, "http://www.apache.org/xnode/1.0/") ;

            return(xNodeStoreImpl) ;

        } catch (Exception exception) {

            String errorMessage =
              new StringBuffer().
                append("RegistryServerSevlet.initializeDB(...): ").
                append(exception.toString()).append(", ").
                append(message).append(", ").toString() ;

            String msgID =
              "RegistryServerServlet.failedConnect" ;

            String log_message =
              new StringBuffer().
                append(errorMessage).
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE).
                  getString(msgID)).toString() ;

            String client_message =
              new StringBuffer().
                append(errorMessage).
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE,
                  ClientLocale.get()).getString(msgID)).toString() ;

            log.error(log_message) ;

            throw new ServletException(client_message);

        }

    }

    /**
     * Refuses a null or already disconnected store with a localized ServletException, then
     * disconnects only when the system property jwsdp.container.type is neither "tomcat" nor
     * "appserver"; an unset property therefore disconnects.
     */
    private void closeDB(XNodeStoreImpl xNodeStoreImpl, String message)
      throws ServletException {

        if (log.isTraceEnabled()) {

            log.trace(new StringBuffer().
              append("RegistryServerSevlet.closeDB(...): ").
              append("with message \"").
              append(message).append("\"").toString()) ;

        }

        if (xNodeStoreImpl == null) {

            String errorMessage =
              new StringBuffer().
                append("RegistryServerSevlet.closeDB(...): ").
                append(message).
                append(", ").toString() ;

            String msgID =
              "RegistryServerServlet.nullDatabase" ;

            String log_message =
              new StringBuffer().
                append(errorMessage).
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE).
                  getString(msgID)).toString() ;

            String client_message =
              new StringBuffer().
                append(errorMessage).
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE,
                  ClientLocale.get()).getString(msgID)).toString() ;

            log.error(log_message) ;

            throw new ServletException(client_message);

        }

        if (!xNodeStoreImpl.isConnected()) {

            String errorMessage =
              new StringBuffer().
                append("RegistryServerSevlet.closeDB(...): ").
                append(message).append(", ").
                toString() ;

            String msgID =
              "RegistryServerServlet.databaseNotConnected" ;

            String log_message =
              new StringBuffer().
                append(errorMessage).
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE).
                  getString(msgID)).toString() ;

            String client_message =
              new StringBuffer().
                append(errorMessage).
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE,
                  ClientLocale.get()).getString(msgID)).toString() ;

            log.error(log_message) ;

            throw new ServletException(client_message);

        }

        try {

            String containerType = System.getProperty("jwsdp.container.type") ;

            // disconnect only outside tomcat and the appserver
            if (!"tomcat".equals(containerType) && !"appserver".equals(containerType)) {
                // Inside tomcat or the appserver the store is left connected and only the checks
                // above are made.
                xNodeStoreImpl.disconnect();
            }

        } catch (Exception exception) {

            String errorMessage =
              new StringBuffer().
                append("RegistryServerSevlet.closeDB(...): ").
                append(exception.toString()).append(", ").
                append(message).append(", ").
                toString() ;

            String msgID =
              "RegistryServerServlet.failedDisconnect" ;

            String log_message =
              new StringBuffer().
                append(errorMessage).
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE).
                  getString(msgID)).toString() ;

            String client_message =
              new StringBuffer().
                append(errorMessage).
                append(ResourceBundle.getBundle(RESOURCE_BUNDLE,
                  ClientLocale.get()).getString(msgID)).toString() ;

            log.error(log_message) ;

            throw new ServletException(client_message);

        }

    }

}
