package com.sun.xnode.util;

import com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl;
import com.sun.xnode.XNodeException;
import com.sun.xnode.XNodeState;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * <code>XmlProcessor</code> is used to parse a XML document into a DOM tree
 * and to collect the parse errors. It serves as a standard, simpler means to:
 *  
 *   <ul>
 *   <li> convert from raw string to W3C DOM document
 *   <li> perform DTD validation while parsing
 *   </ul>
 */

public class XmlProcessor implements org.xml.sax.ErrorHandler, Constants {

	protected DocumentBuilder db = null;
	/**
	 * Text of the problems from the most recent parse; parse replaces it with an empty buffer
	 * before each run.
	 */
	protected StringBuffer errors = new StringBuffer();
	private ErrorHandler er = null;
	private boolean verbose = false;
	private boolean validation = false;
	private boolean isNamespaceAware = true;

	/**
	 * settings bits: 1 = verbose, 4 = namespace aware, 8 = validating
	 */
	public XmlProcessor(ErrorHandler errorhandler, int settings)
			throws Exception {

		er = errorhandler;

		// Each flag tests one bit: settings 13 (1+4+8) turns on verbose output, namespace
		// awareness and validation, while 0 turns all three off, overriding the field default of
		// namespace-aware.
		this.verbose = ((settings & 1) == 1);
		this.validation = ((settings & 8) == 8);
		this.isNamespaceAware = ((settings & 4) == 4);

		initialize();

	}

	private void initialize() throws XNodeException {

		try {

			DocumentBuilderFactory dbf = new DocumentBuilderFactoryImpl();
			dbf.setValidating(validation);
			dbf.setNamespaceAware(isNamespaceAware);
			dbf.setIgnoringComments(false);
			dbf.setIgnoringElementContentWhitespace(false);
			dbf.setExpandEntityReferences(false);

			// no external entities are fetched while parsing; an external DTD
			// is only loaded when it is needed for validation
			dbf.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A validating parser needs the external DTD, so loading it is switched off only when
			// validation is off.
			if (!validation)
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);

			db = dbf.newDocumentBuilder();
			// Registering this object is what makes warning, error and fatalError fill the errors
			// buffer during parse.
			db.setErrorHandler(this);

			if (verbose)
				System.err.println("-- DocumentBuilderFactory instance: "
						+ dbf.getClass().getName() + Constants.NL
						+ "   DocumentBuilder instance:        "
						+ db.getClass().getName() + Constants.NL
						+ "   DocumentBuilder validating?      "
						+ db.isValidating() + Constants.NL
						+ "   DocumentBuilder namespaceAware?  "
						+ db.isNamespaceAware());
		} catch (ParserConfigurationException pce) {
			// Unsupported features or builder settings surface here and are rethrown as an
			// XNodeException.
			throw new XNodeException(XNodeState.XML_PROCESSING,
					pce.getClass().getName() + ": " + pce.getMessage());
		}
	}

	public Document getNewDocument(String uri, String qname) {

		// No doctype is given, so the new document holds only a root element with the given
		// namespace and qualified name.
		return db.getDOMImplementation().createDocument(uri, qname, null);
	}

	public Document parse(InputSource source)
			throws XNodeException {

		try {

			// Clearing first means getErrors reports only this call's problems.
			errors = new StringBuffer();

			if (db == null)
				initialize();

			return db.parse(source);
		} catch (SAXParseException spe) {
			// On a fatal error the fatalError callback has already appended a line, so the buffer
			// can hold both that line and this one.
			errors.append(spe.getClass().getName() + ": (" + spe.getLineNumber()
					+ "," + spe.getColumnNumber() + ") " + spe.getMessage());
		} catch (Exception e) {
			errors.append(e.getClass().getName() + ": " + e.getMessage());
		}

		catch (OutOfMemoryError oome) {
			System.err
					.println("Out of Memory Error while parsing Document; unable to continue.");
			System.exit(1);
		}

		// Reached only after an exception, so a null result means the errors buffer holds the
		// reason.
		return null;

	}

	/**
	 * non-validated, namespace aware conversion to Document object
	 */
	public static Document toDocument(String source) throws XNodeException {

		// A fresh builder is made on each call, so parse problems are thrown as an XNodeException
		// with line and column instead of being collected.
		try {
			DocumentBuilderFactory dbf = new DocumentBuilderFactoryImpl();
			dbf.setValidating(false);
			dbf.setNamespaceAware(true);
			dbf.setIgnoringComments(false);

			// no external entities or DTDs are fetched while parsing
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder db = dbf.newDocumentBuilder();

			return db.parse(new InputSource(new StringReader(source)));

		} catch (SAXParseException spe) {
			throw new XNodeException(XNodeState.XML_PROCESSING, spe.getClass().getName()
					+ " (" + spe.getLineNumber() + "," + spe.getColumnNumber()
					+ "): " + spe.getMessage());
		} catch (Exception e) {
			throw new XNodeException(XNodeState.XML_PROCESSING, e.getClass().getName()
					+ ": " + e.getMessage());
		}

	}

	public InputSource getInputSourceFromString(String source) {

		return new InputSource(new StringReader(source));

	}

	public DocumentBuilder getBuilder() {
		return db;
	}

	public String getErrors() {

		// An empty buffer yields null rather than an empty string.
		if (errors != null && errors.length() != 0)
			return errors.toString();

		return null;

	}

	// SAX Error routines
	public void warning(SAXParseException spe) {
		er.warning(spe);

		errors.append("WARNING: line=" + spe.getLineNumber() + ", col="
				+ spe.getColumnNumber() + "; " + spe.getMessage() + NL);
	}

	public void error(SAXParseException spe) {
		er.error(spe);

		errors.append("ERROR: line=" + spe.getLineNumber() + ", col="
				+ spe.getColumnNumber() + "; " + spe.getMessage() + NL);
	}

	public void fatalError(SAXParseException spe) {
		// Fatal errors go to the delegate's error method, the same one error uses; only the buffer
		// line's prefix tells them apart.
		er.error(spe);

		errors.append("FATAL ERROR: line=" + spe.getLineNumber() + ", col="
				+ spe.getColumnNumber() + "; " + spe.getMessage() + NL);
	}
}
