/*
 * SAX handler that turns a connection points XML document into a map from name to ConnectionPoint.
 * parse opens the file and feeds it to a parser from a shared factory, with this object receiving
 * the callbacks. startElement builds a ConnectionPoint for each connectionpoint or alias element
 * and attaches an activation to the entry being built; endElement stores the entry under its name.
 * The root flag and the current entry are the state carried between these callbacks. Errors are
 * logged rather than thrown, and getConnectionPoints returns whatever was collected, which is how
 * ConnectionPointsManager.load gets its map.
 */
package com.branerix.erpln.util;

import com.branerix.erpln.util.encryption.PasswordEncryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class will be use to parse the XML and populate Hashmap so the EndPoint Manager. 
 */
public class ParseXml extends DefaultHandler {
	/**
	 * To hold the information read from the connectionpoints.xml file
	 */
	HashMap<String, ConnectionPoint> m_EndpointHashmap = new HashMap<>();
	
	// constants used for parsing connectionpoints.xml file 
	private static final String CONNECTIONPOINT = "connectionpoint";
	private static final String CONN_NAME = "name";
	private static final String CONN_HOSTNAME = "hostname";
	private static final String CONN_PORT = "port";
	private static final String CONN_TIMERDELAY = "timerdelay";
	private static final String CONN_MAXCONNECTIONS = "maxconnections";
	private static final String CONN_MAXREFERENCES = "maxreferences";
	private static final String CONN_MAXTHREADS = "maxthreads";
	private static final String CONN_FORCECLEANUP = "forcecleanup";
	
	private static final String ALIAS = "alias";
	private static final String ALIAS_LINKTO = "linkto";
	
	private static final String ACTIVATION = "activation";
	private static final String ACT_TYPE = "type";
	private static final String ACT_BSE = "bse";
	private static final String ACT_COMPANY = "company";
	private static final String ACT_BSHELL = "bshell";
	private static final String ACT_DAEMONOPTIONS = "daemonoptions";
	private static final String ACT_ENVIRONMENT = "environment";
	private static final String ACT_USER = "user";
	private static final String ACT_PASSWORD = "password";
	private static final String ACT_TENANT = "tenant";
	
	
	/**
	 * Entry whose start tag has been seen but whose end tag has not; it is null before the first
	 * entry and after each end tag.
	 */
	private ConnectionPoint mEndpoint;
	
	
	// is connection points root
	private boolean mConnectionPointsRoot = false;
	
	// the instance of Logger
	private static final Logger LOG = ESAPI.getLogger(ParseXml.class);
	// create static instance
	private static final SAXParserFactory SAX_PARSER_FACTORY = XmlUtil.createSAXParserFactory();

	/**
	 * The map is never cleared, so a second parse on the same instance adds to the first result
	 * and overwrites entries with the same names. Read, parse and configuration errors are logged
	 * and swallowed.
	 */
	public void parse(String filename) {
		try (InputStream in = new FileInputStream(new File(filename))) {
			// Each call gets a new parser from the static factory shared by all instances; XmlUtil
			// creates and configures that factory.
			SAXParser saxParser = SAX_PARSER_FACTORY.newSAXParser();
			saxParser.parse(in, this);
			LOG.info(Logger.EVENT_SUCCESS, "Parsed connection points file " + filename);
		} catch (IOException e) {
			LOG.error(Logger.EVENT_FAILURE, "Failed to read: " + filename, e);
		} catch (SAXException e) {
			LOG.error(Logger.EVENT_FAILURE, "Failed to parse: " + filename, e);
		} catch (ParserConfigurationException e) {
			LOG.error(Logger.EVENT_FAILURE, "Failed to create parser", e);
		} 		
	}

	public ParseXml() {
	}

	@Override
	public void startElement(String iNamespaceURI, String iLocalName, String iQualifiedName, Attributes iAttrs) throws SAXException{
		String strValue; // used to store the attribute values, so that null
							// string can't be set
		
		if (iQualifiedName.equals("connectionpoints"))
		{
			// Set on the root's start tag and cleared on its end tag, so connectionpoint and alias
			// elements are accepted only between the two.
			mConnectionPointsRoot = true;
		}

		if (iQualifiedName.equals(CONNECTIONPOINT)) {
			if (!mConnectionPointsRoot) {
				throw new org.xml.sax.SAXException(
						"ConnectionPoint element should always be inside of ConnectionPoints root element, or root element(" + 
						"connectionpoints) not found (maybe a spelling issue)");
			}
			mEndpoint = new ConnectionPoint();
			// Name, hostname and port are required and checked in that order; the first one
			// missing ends the parse with a SAXException, which parse logs.
			strValue = iAttrs.getValue(CONN_NAME);
			if (strValue == null)
			{
				throw new SAXException("Missing attribute: " + CONN_NAME);
			}
			else
			{
				mEndpoint.setName(strValue);
			}
			
			strValue = iAttrs.getValue(CONN_HOSTNAME);
			if (strValue == null)
			{
				throw new SAXException("Missing attribute: " + CONN_HOSTNAME);
			}
			else
			{
				mEndpoint.setHostName(strValue);
			}
			
			strValue = iAttrs.getValue(CONN_PORT);
			if (strValue == null)
			{
				// port is required,  so it really must be there
				throw new SAXException("Missing attribute: " + CONN_PORT);
			}
			else
			{
				mEndpoint.setPort(strValue);
			}
			
			strValue = iAttrs.getValue(CONN_TIMERDELAY);
            // Optional limits are set only when present, so absent ones keep whatever
            // ConnectionPoint holds by default.
            if (strValue != null)
            {
                mEndpoint.setTimerDelay(strValue);
            }
			
			strValue = iAttrs.getValue(CONN_MAXCONNECTIONS);
            if(strValue != null)
            {
                mEndpoint.setMaxConnections(strValue);
            }
			
			strValue = iAttrs.getValue(CONN_MAXREFERENCES);
            if(strValue != null)
            {
                mEndpoint.setMaxReferences(strValue);
            }
			
			strValue = iAttrs.getValue(CONN_MAXTHREADS);
            if(strValue != null)
            {
                mEndpoint.setMaxThreads(strValue);
            }
            
            strValue = iAttrs.getValue(CONN_FORCECLEANUP);
            // Only the exact lowercase text false changes the setting; for example,
            // forcecleanup='False', any other value, or no attribute at all leaves the default in
            // place.
            if ("false".equals(strValue))
            {
                mEndpoint.setForceCleanup(false);
            }

		}
		// An alias records only its name, the name it links to and an optional company; it gets no
		// host or port.
		if (iQualifiedName.equals(ALIAS)) {
			if (!mConnectionPointsRoot) {
				throw new org.xml.sax.SAXException(
						"alias element should always be inside of ConnectionPoints root element, or root element(" + 
						"connectionpoints) not found (maybe a spelling issue)");
			}
			mEndpoint = new ConnectionPoint();
			strValue = iAttrs.getValue(CONN_NAME);
			if (strValue == null)
			{
				throw new SAXException("Missing attribute: " + CONN_NAME);
			}
			else
			{
				mEndpoint.setName(strValue);
			}
			strValue = iAttrs.getValue(ALIAS_LINKTO);
			if (strValue == null)
			{
				throw new SAXException("Missing attribute: " + ALIAS_LINKTO);
			}
			else
			{
				mEndpoint.setLinkTo(strValue);
			}
			strValue = iAttrs.getValue(ACT_COMPANY);
			if (strValue != null)
			{
				mEndpoint.setBdeManagerCompany(strValue);
			}
		}
		if (iQualifiedName.equals(ACTIVATION)){
			// Since the current entry is null outside connectionpoint and alias elements, an
			// activation placed elsewhere is rejected here.
			if (mEndpoint == null) {
				throw new org.xml.sax.SAXException(
						"Activation element only inside ConnectionPoint element, or element (connnectionpoint) not found (maybe a spelling issue)");
			}
			ConnectionPointActivation cpActivation = mEndpoint.createActivation();
			// type, bse and bshell are required; company, daemonoptions, environment, user,
			// password and tenant are optional and are set only when present.
			String type = iAttrs.getValue(ACT_TYPE);
			if (type == null) {
				throw new org.xml.sax.SAXException("Missing attribute: "
						+ ACT_TYPE);
			}
			else {
				cpActivation.setActivationType(type);
			}
			String bse = iAttrs.getValue(ACT_BSE);
			if (bse == null) {
				throw new org.xml.sax.SAXException("Missing attribute: "
						+ ACT_BSE);
			}
			else {
				cpActivation.setActivationBse(bse);
			}
			String company = iAttrs.getValue(ACT_COMPANY);
			if (company != null) {
				cpActivation.setActivationCompany(company);
			}
			String bshell = iAttrs.getValue(ACT_BSHELL);
			if (bshell == null) {
				throw new org.xml.sax.SAXException("Missing attribute: "
						+ ACT_BSHELL);
			}
			else {
				cpActivation.setActivationBshell(bshell);
			}
			
			String daemonoptions = iAttrs.getValue(ACT_DAEMONOPTIONS);
			if ( daemonoptions != null )
			{
				cpActivation.setActivationDaemonOptions(daemonoptions);	
			}
			
			String environment = iAttrs.getValue(ACT_ENVIRONMENT);
			if ( environment != null )
			{
				cpActivation.setActivationEnvironment(environment);	
			}
			
			String user = iAttrs.getValue(ACT_USER);
			if ( user != null )
			{
				cpActivation.setActivationUser(user);	
			}
			
			String password = iAttrs.getValue(ACT_PASSWORD);
			if ( password != null )
			{
				// Saved files hold the password encoded; see ConnectionPointsManager.save.
				cpActivation.setActivationPassword(PasswordEncryption.getDecryptionPassword(password));	
			}
			
			String tenant = iAttrs.getValue(ACT_TENANT);
			if ( tenant != null )
			{
				cpActivation.setActivationTenant(tenant);	
			}
		}
	}

	@Override
	public void endElement(String iNamespaceURI, String iLocalName, String iQualifiedName) throws org.xml.sax.SAXException{
		if (iQualifiedName.equals("connectionpoints"))
		{
			mConnectionPointsRoot = false;
		}
		if (iQualifiedName.equals(CONNECTIONPOINT) || iQualifiedName.equals(ALIAS) )
		{
			// The entry is stored when its end tag arrives, keyed by its name attribute; a later
			// connectionpoint or alias with the same name replaces the earlier one, so the last
			// one wins.
			m_EndpointHashmap.put(mEndpoint.getName(), mEndpoint);
			// Clearing the entry makes an activation that follows this end tag fail the check in
			// startElement.
			mEndpoint = null;
		}
	}

	/**
	 * Returns the handler's own map, not a copy; after a failed parse it holds only the entries
	 * whose end tags were reached before the error.
	 */
	public HashMap<String, ConnectionPoint> getConnectionPoints() {
		return m_EndpointHashmap;
	}
}
