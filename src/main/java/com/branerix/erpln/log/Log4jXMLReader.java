/*
 * Reads a log4j XML configuration file into a Log4jXMLObject that starts out holding default
 * console and layout settings. The constructor stores the file path, and ReadXmlFromFile parses it
 * with external entities and external DTD loading switched off. The method then walks the direct
 * children of the document element: a CONSOLE or FILE appender fills the matching appender
 * settings, root sets the root level, and each logger with a level child becomes a logger entry.
 * The reader is its own SAX error handler and logs parser problems instead of rethrowing them.
 */
package com.branerix.erpln.log;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Log4jXMLReader implements ErrorHandler {
	private static Logger LOG = Logger.getLogger(Log4jXMLReader.class);

	private String mFileName = null;
	private String mAdapterName = null;

	
	/***********
	 * Parse and read XML containing Log4j settings.
	 * @param adapterName
	 * @param filename
	 */
	public Log4jXMLReader (String adapterName, String filename) {
		//Set adapter
		mAdapterName = adapterName;
		
		//Set path to file, it is mandatory
		mFileName = filename;
		// An empty string passes this check and only fails later, when the file is parsed.
		if (mFileName==null) {
			throw new IllegalArgumentException("No location for log4j.xml specified.");
		}
	}

	/***********
	 * return Log4j object containing read values.
	 * @return
	 * @throws Exception
	 */
	public Log4jXMLObject ReadXmlFromFile() throws Exception {
		// Settings that the file does not contain keep the defaults of the new object, such as the
		// console pattern and the FILE appender name left at null.
		Log4jXMLObject retObject = new Log4jXMLObject();
		
		// ****************
		// load xml from a file
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder builder = factory.newDocumentBuilder();
		// Parser errors and warnings reach the three handler methods below, which write them to
		// LOG.
		builder.setErrorHandler(this);
		
		Document doc = builder.parse(new File(mFileName));
		Node node = doc.getDocumentElement();
		
		//parse data from XML
		//get tag for root
		NodeList nList = node.getChildNodes();
		// Only direct children of the document element are looked at, so nested or other elements
		// are ignored; when an element repeats, a later one overwrites what an earlier one set.
		for (int i=0; i<nList.getLength();i++) {			
			//appenders
			if (nList.item(i).getNodeName().equalsIgnoreCase("appender")) {
				Element appenderElement = (Element)nList.item(i);
				String appenderName = appenderElement.getAttribute ("name");
				
				// The match ignores case, but the name is stored as written, so an appender named
				// "console" is kept as "console".
				if (appenderName.equalsIgnoreCase("CONSOLE")) {
					//data
					retObject.setCA_ConsoleAppenderName(appenderElement.getAttribute ("name"));
					retObject.setCA_ConsoleAppenderClass(appenderElement.getAttribute ("class"));
					
					//read children (layout, param)
					NodeList paramList = appenderElement.getChildNodes();
					for (int j=0; j<paramList.getLength(); j++) {
						//parameters
						Node paramNode = paramList.item(j);
						if (paramNode.getNodeName().equalsIgnoreCase("param")) {
							Element paramElement = (Element)paramNode;
							//set data (Target and value)
							if (paramElement.getAttribute ("name").equals("Target")) {
							retObject.setCA_ConsoleTargetName(paramElement.getAttribute("name"));
							retObject.setCA_ConsoleTargetValue(paramElement.getAttribute("value"));
							}
							
						}
						else if (paramNode.getNodeName().equalsIgnoreCase("layout")) {
							Element layoutElement = (Element)paramNode;
							retObject.setCA_ConsoleLayoutClass(layoutElement.getAttribute ("class"));
							
							//read children (layout, param)
							NodeList layoutList = layoutElement.getChildNodes();
							for (int k=0; k<layoutList.getLength(); k++) {
								//parameters
								Node layoutNode = layoutList.item(k);
								// Every layout param overwrites the same name and value pair, so
								// the last param wins.
								if (layoutNode.getNodeName().equalsIgnoreCase("param")) {
									Element layoutParamElement = (Element)layoutNode;
									retObject.setCA_ConsoleLayoutPatternName(layoutParamElement.getAttribute("name"));
									retObject.setCA_ConsoleLayoutPatternValue(layoutParamElement.getAttribute("value"));
								}
							}
						}
					}
					
				}							
				else if (appenderName.equalsIgnoreCase("FILE")) {
					//data
					retObject.setFA_FileAppenderName(appenderElement.getAttribute ("name"));
					retObject.setFA_FileAppenderClass(appenderElement.getAttribute ("class"));
					
					//read children (layout, param)
					NodeList paramList = appenderElement.getChildNodes();
					for (int j=0; j<paramList.getLength(); j++) {
						//parameters
						Node paramNode = paramList.item(j);
						if (paramNode.getNodeName().equalsIgnoreCase("param")) {
							Element paramElement = (Element)paramNode;
							// Every FILE param is stored under its own name, e.g. File or
							// MaxFileSize, so getFA_Param and getFA_FileParamValue can read it; a
							// repeated name keeps the last value.
							retObject.addFA_Param(paramElement.getAttribute ("name"), paramElement.getAttribute("value"));
						}
						else if (paramNode.getNodeName().equalsIgnoreCase("layout")) {
							Element layoutElement = (Element)paramNode;
							retObject.setFA_AppendLayoutClass(layoutElement.getAttribute ("class"));
							
							//read children (layout, param)
							NodeList layoutList = layoutElement.getChildNodes();
							for (int k=0; k<layoutList.getLength(); k++) {
								//parameters
								Node layoutNode = layoutList.item(k);
								if (layoutNode.getNodeName().equalsIgnoreCase("param")) {
									Element layoutParamElement = (Element)layoutNode;
									retObject.setFA_AppendLayoutPatternName(layoutParamElement.getAttribute("name"));
									retObject.setFA_AppendLayoutPatternValue(layoutParamElement.getAttribute("value"));
								}
							}
						}
					}
				}							

			}
			//root
			else if (nList.item(i).getNodeName().equalsIgnoreCase("root")) {
				NodeList childList = nList.item(i).getChildNodes();
				for (int j=0; j<childList.getLength(); j++) {
					Node childNode = childList.item(j);
					// With several level children the last one wins.
					if (childNode.getNodeName().equalsIgnoreCase("level")) {
						retObject.setRootLevelValue(((Element)childNode).getAttribute ("value"));
					}
				}
			}			
			//logger
			else if (nList.item(i).getNodeName().equalsIgnoreCase("logger")) {
				Element loggerElement = (Element)nList.item(i);
				String theName = loggerElement.getAttribute ("name");
				// A level child without a value attribute gives "" from getAttribute, so the
				// logger is still added, with an empty level.
				String theValue = null;
				
				NodeList childList = loggerElement.getChildNodes();
				for (int j=0; j<childList.getLength(); j++) {
					Node childNode = childList.item(j);
					if (childNode.getNodeName().equalsIgnoreCase("level")) {
						theValue = ((Element)childNode).getAttribute ("value");
					}
				}
				// A logger with no level child is not added at all.
				if (theValue!=null) {
					retObject.addLogger(theName,theValue);
				}
			}
			
		}
		//***** if the root level is not filled then we add a default value *****
		if (retObject.getRootLevelValue()==null) {
			// The default applies only when no root level element was found; a level with an empty
			// value leaves "" in place.
			retObject.setRootLevelValue("ERROR"); 
		}
		return retObject;
	}

	public void error(SAXParseException spe) throws SAXException
	{
		// Recoverable parse errors are only logged, so the parser can go on reading the file.
		LOG.error(spe.getMessage());
	}

	public void fatalError(SAXParseException spe) throws SAXException
	{
		LOG.error(spe.getMessage());
	}

	public void warning(SAXParseException spe) throws SAXException
	{
		LOG.info(spe.getMessage());
	}
	
}
