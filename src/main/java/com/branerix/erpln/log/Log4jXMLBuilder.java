package com.branerix.erpln.log;

import com.branerix.erpln.util.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class that builds the log4j.xml configuration file.
 */
public class Log4jXMLBuilder {

	/** XML document */
	private Document mDocument;

	/** XML Object to manipulate */
	private Log4jXMLObject mXMLObject;

	/** Resource the log4j.xml configuration file */
	private String mResource = null;

	
	private static Logger LOG = Logger.getLogger(Log4jXMLBuilder.class);
	
	/**
	 * Setup and prepare the name of the log4j.xml file.
	 * 
	 * @param xmlObject -
	 * 		The XML object to write
	 * @param configFile -
	 * 		The name of the configuration file
	 */
	protected Log4jXMLBuilder(Log4jXMLObject xmlObject, String configFile) {
		mXMLObject = xmlObject;
		mResource = configFile;
	}

	/**
	 * Save Log configuration settings to the log4j.xml file.
	 * 
	 * @throws IOException -
	 * 		Could not open, create or close file
	 * @throws TransformerException	-
	 * 		Could not find java class to transform DOM document to XML 
	 */
	protected void saveConfiguration() throws IOException,
			TransformerException {

		// Create the root document
		Element rootElement = createRootDocument();

		// Create log4j configuration for file appender if none exists.
		if ((mXMLObject.getFA_FileParamValue() != null && !mXMLObject
				.getFA_FileParamValue().equals(""))
				&& (mXMLObject.getFA_FileAppenderName() == null || mXMLObject
						.getFA_FileAppenderName().equals(""))) {
			// Adds the default FILE appender only when a log path is set but no appender name came
			// from the file. Example: path set and name null gives FILE, Append false, pattern %d
			// %-5p [%c{1}] %m%n.
			createFileAppender();
		}

		// Add log4j configuration for File appender
		if (mXMLObject.getFA_FileAppenderName() != null
				&& !mXMLObject.getFA_FileAppenderName().equals("")) {
			addFileAppender(rootElement);
		}

		// Add log4j configuration for Console appender
		if (mXMLObject.getCA_ConsoleAppenderName() != null) {
				// Only null skips this. An empty name still writes an appender element, but
				// addRootAppenderReferences then adds no reference to it.
				addConsoleAppender(rootElement);
		}

		// Add log4j configuration reference to root appender
		addRootAppenderReferences(rootElement);

		File configFile = new File(mResource);
		// Opening the stream truncates the existing file before the new document is written to it.
		OutputStream outputStream = new FileOutputStream(configFile);

		// Save the configuration. The stream is closed, also when the transform throws.
		try {
			outputXMLElement(rootElement, outputStream);
		} finally {
			outputStream.close();
		}

		// This runs only after the file has been written and closed, because log4j re-reads it
		// from disk and applies the new settings to the running loggers.
		DOMConfigurator.configure(mResource);
	}

	/**
	 * Create appropriate log4j configuration for a file appender
	 */
	private void createFileAppender() {

		// Create log4j configuration for file append appender
		mXMLObject.setFA_FileAppenderName("FILE");
		mXMLObject.setFA_FileAppenderClass("org.apache.log4j.FileAppender");
		mXMLObject.setFA_FileParamName(Log4jXMLObject.FILE_LOCATION);
		mXMLObject.setFA_AppendParamName("Append");
		mXMLObject.setFA_AppendParamValue("false");
		mXMLObject.setFA_AppendLayoutClass("org.apache.log4j.PatternLayout");
		mXMLObject.setFA_AppendLayoutPatternName("ConversionPattern");
		mXMLObject
				.setFA_AppendLayoutPatternValue("%d %-5p [%c{1}] %m%n");
	}

	/**
	 * Create a new document with the log4j:configuration root element.
	 * @return Element - 
	 * 		Element representing the document.
	 */
	private Element createRootDocument() {
		// Each save builds a fresh document, so nothing from a previous save carries over.
		mDocument = XmlUtil.newDocument();

		Element rootElement = mDocument.createElement("log4j:configuration");
		mDocument.appendChild(rootElement);
		// Binds the log4j: prefix used in the root element name. The document is built by plain
		// names, not with namespace-aware calls.
		rootElement.setAttribute("xmlns:log4j",
				"http://jakarta.apache.org/log4j/");
		rootElement.setAttribute("debug", "false");

		return rootElement;
	}

	/**
	 * Add the File appender information to the log4j.xml file.
	 * @param rootElement -
	 * 		The rootElement representing the log4j.xml
	 */
	private void addFileAppender(Element rootElement) {
		Element parentElement = null;
		Element subElement = null;

		parentElement = XmlUtil.createChildElement(rootElement, "appender");
		parentElement.setAttribute("name", mXMLObject.getFA_FileAppenderName());
		parentElement
				.setAttribute("class", mXMLObject.getFA_FileAppenderClass());

		subElement = XmlUtil.createChildElement(parentElement, "param");
		subElement.setAttribute("name", mXMLObject.getFA_FileParamName());
		subElement.setAttribute("value", mXMLObject.getFA_FileParamValue());

		subElement = XmlUtil.createChildElement(parentElement, "param");
		subElement.setAttribute("name", mXMLObject.getFA_AppendParamName());
		subElement.setAttribute("value", mXMLObject.getFA_AppendParamValue());

		subElement = XmlUtil.createChildElement(parentElement, "layout");
		subElement
				.setAttribute("class", mXMLObject.getFA_AppendLayoutClass());

		Element layoutParamElement = XmlUtil.createChildElement(subElement, "param");
		layoutParamElement.setAttribute("name", mXMLObject
				.getFA_AppendLayoutPatternName());
		layoutParamElement.setAttribute("value", mXMLObject
				.getFA_AppendLayoutPatternValue());

	}

	/**
	 * Add the Console appender information to the log4j.xml file.
	 * @param rootElement -
	 * 		The element representing the log4j.xml
	 */
	private void addConsoleAppender(Element rootElement) {
		Element parentElement = null;
		Element subElement = null;

		parentElement = XmlUtil.createChildElement(rootElement, "appender");
		parentElement.setAttribute("name", mXMLObject
				.getCA_ConsoleAppenderName());
		parentElement.setAttribute("class", mXMLObject
				.getCA_ConsoleAppenderClass());

		subElement = XmlUtil.createChildElement(parentElement, "param");
		subElement.setAttribute("name", mXMLObject.getCA_ConsoleTargetName());
		subElement
				.setAttribute("value", mXMLObject.getCA_ConsoleTargetValue());

		subElement = XmlUtil.createChildElement(parentElement, "layout");
		subElement
				.setAttribute("class", mXMLObject.getCA_ConsoleLayoutClass());

		Element layoutParamElement = XmlUtil.createChildElement(subElement, "param");
		layoutParamElement.setAttribute("name", mXMLObject
				.getCA_ConsoleLayoutPatternName());
		layoutParamElement.setAttribute("value", mXMLObject
				.getCA_ConsoleLayoutPatternValue());

	}

	/**
	 * Add the appender references to the log4j.xml file.
	 * @param rootElement -
	 * 		The element representing the log4j.xml
	 */
	private void addRootAppenderReferences(Element rootElement) {
		Element parentElement = null;
		Element subElement = null;

		// The root element is added after all appender elements, which is the order log4j.dtd
		// declares for the configuration content.
		parentElement = XmlUtil.createChildElement(rootElement, "root");

		subElement = XmlUtil.createChildElement(parentElement, "level");
		// When the object came from Log4jXMLReader this is never null, because the reader falls
		// back to ERROR.
		subElement.setAttribute("value", mXMLObject.getRootLevelValue());
		if (mXMLObject.getCA_ConsoleAppenderName() != null
				&& !mXMLObject.getCA_ConsoleAppenderName().equals("")) {
			subElement = XmlUtil
					.createChildElement(parentElement, "appender-ref");
			subElement.setAttribute("ref", mXMLObject
					.getCA_ConsoleAppenderName());
		}

		if (mXMLObject.getFA_FileAppenderName() != null
				&& !mXMLObject.getFA_FileAppenderName().equals("")) {
			subElement = XmlUtil
					.createChildElement(parentElement, "appender-ref");
			subElement.setAttribute("ref", mXMLObject.getFA_FileAppenderName());
		}

	}

	/**
	 * Output the XML document.
	 * 
	 * @param xmlToPrint -
	 * 		The XML element to output
	 * @param printStream -
	 * 		The output stream
	 * @throws TransformerException
	 */
	private void outputXMLElement(final Element xmlToPrint,
			final OutputStream printStream) throws TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		// Not every TransformerFactory knows this attribute, and an unrecognised one makes
		// setAttribute throw IllegalArgumentException.
		factory.setAttribute("indent-number", new Integer(4));

		Transformer transformer = factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
		// Writes a DOCTYPE naming log4j.dtd, which log4j resolves when DOMConfigurator parses the
		// saved file.
		transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "log4j.dtd");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(
				"{http://xml.apache.org/xslt}indent-amount", "4");

		StreamResult result = new StreamResult(printStream);
		transformer.transform(new DOMSource(xmlToPrint), result);

	}

}
