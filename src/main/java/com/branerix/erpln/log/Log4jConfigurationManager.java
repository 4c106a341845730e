package com.branerix.erpln.log;

import org.apache.log4j.Logger;

/**
 * Class to manage the file logging information for the adapter.
 * This class makes use of the Log4j.xml file.
 */
public class Log4jConfigurationManager {
	/** Log4jXMLReader instance */
	Log4jXMLReader mReaderObj;
	/** Log4jXMLBuilder instance */
	Log4jXMLBuilder mLogBuilder;
	/** Log4jXMLObject instance */
	Log4jXMLObject mXMLObject;

	
	private static Logger LOG = Logger.getLogger(Log4jConfigurationManager.class);

	/**
	 * Configure the Log4jXMLReader object to read from the log4j.xml file.
	 * 
	 * @param adapterId -
	 * 		The adapter ID
	 * @param configFile -
	 * 		The name of the configuration file
	 * @throws Exception -
	 * 		The exception
	 */
	public Log4jConfigurationManager(String adapterId, String configFile)
			throws Exception {
		// Fails with FileNotFoundException when configFile is null, before any parsing starts.
		mReaderObj = new Log4jXMLReader(adapterId, configFile);
		mXMLObject = mReaderObj.ReadXmlFromFile();
		LOG.info("reading of log4j.xml file succeeded"); 
		
		// The builder keeps this same Log4jXMLObject, so the setters below change what
		// saveLog4jConfiguration writes.
		mLogBuilder = new Log4jXMLBuilder(mXMLObject, configFile);

	}

	/**
	 * Get the location of the log file.
	 * 
	 * @return String - The absolute path of the log file.
	 */
	public String getLogFileLocation() {
		return mXMLObject.getFA_FileParamValue();
	}

	/**
	 * Set the location of the log file
	 * 
	 * @param fullPath -
	 * 		The absolute path of the log file.
	 */
	public void setLogFileLocation(String fullPath) {
		// An empty path also clears the file appender name, so the next save writes no file
		// appender. A null path throws NullPointerException.
		mXMLObject.setFA_FileParamValue(fullPath);
	}

	/**
	 * Get the root log level
	 * 
	 * @return String - The root log level
	 */
	public String getRootLogLevel() {
		return mXMLObject.getRootLevelValue();
	}

	/**
	 * Set the root log level
	 * 
	 * @param level -
	 * 		The root log level
	 */
	public void setRootLogLevel(String level) {
		mXMLObject.setRootLevelValue(level);
	}

	/**
	 * Save the file log configuration based on the information in the Log4jXMLObject
	 * to the log4j.xml configuration file. 
	 * @throws Exception -
	 * 		The exception
	 */
	public void saveLog4jConfiguration() throws Exception {
		mLogBuilder.saveConfiguration();
		LOG.info("writing of log4j.xml file succeeded");
	}

}
