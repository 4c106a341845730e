package com.branerix.erpln.log;

import java.util.HashMap;

/*****
 * value holder for the settings read from a log4j.xml file
 *
 */
public class Log4jXMLObject {
	
	//Appender data (for file)
	public final static String FILE_LOCATION = "File"; 								//<param name="File" value=<file>/> 
	/**
	 * These names are keys of the file param map. The reader stores every file param by its name,
	 * so other keys may appear there too.
	 */
	public final static String FILE_SIZE = "MaxFileSize"; 							//<param name="MaxFileSize" value=<size>/> 
	public final static String FILE_BACKUPS = "MaxBackupIndex"; 					//<param name="MaxBackupIndex" value=<num>/>
	public final static String DATE_PATTERN = "DatePattern"; 						//<param name="DatePattern" value=<pattern>/>
	
	//Possible values for cyclic rollover:
	public final static String DATE_PATTERN_DAILY = "'.'yyyy-MM-dd"; 	 			//Daily rollover at midnight
	/**
	 * The quoted dot is a literal separator and the rest is a date pattern filled in for each
	 * rolled file. The "a" adds the AM/PM marker.
	 */
	public final static String DATE_PATTERN_HALFDAILY = "'.'yyyy-MM-dd-a"; 			//Twice a day at midnight and mid-day
	public final static String DATE_PATTERN_HOURLY = "'.'yyyy-MM-dd-HH"; 			//Every hour

	//Appender data (for console)
	private String ca_ConsoleAppenderName = "CONSOLE";
	/**
	 * The defaults below stay in place when the file has no CONSOLE appender or omits a setting.
	 */
	private String ca_ConsoleAppenderClass = "org.apache.log4j.ConsoleAppender";
	private String ca_ConsoleTargetName = "Target"; 								//<param name="Target" value="System.out"/>
	private String ca_ConsoleTargetValue = "System.out";
	
	private String ca_ConsoleLayoutClass = "org.apache.log4j.PatternLayout";
	private String ca_ConsoleLayoutPatternName = "ConversionPattern";
	private String ca_ConsoleLayoutPatternValue ="%d{ABSOLUTE} %-5p [%c{1}] %m%n";	
	
	//Appender data (for file)
	/**
	 * Name and class stay null unless a FILE appender was read; the builder then adds its default
	 * FILE appender when a log file is set.
	 */
	private String fa_FileAppenderName = null;
	private String fa_FileAppenderClass = null; 	
	private HashMap<String , String> fa_FileParams = new HashMap<String , String> ();	
	// keys of the file and append params in fa_FileParams
	private String fa_FileParamName = FILE_LOCATION;
	private String fa_AppendParamName = "Append";
	
	private String fa_AppendLayoutClass = "org.apache.log4j.PatternLayout";
	private String fa_AppendLayoutPatternName = "ConversionPattern";
	private String fa_AppendLayoutPatternValue ="%d %-5p [%c{1}] %m%n";
	
	//Loggers
	private HashMap <String, String> mLoggers = new HashMap<String, String>();
	
	//<root><level value="xxx"/></root>
	private String mRootLevelValue = null;
	
	
	///////////// GETTER AND SETTER /////////////
	//************* Console Appender *************
	public String getCA_ConsoleAppenderName() {
		return ca_ConsoleAppenderName;
	}
	public void setCA_ConsoleAppenderName(String value) {
		ca_ConsoleAppenderName = value;
	}
	public String getCA_ConsoleAppenderClass() {
		return ca_ConsoleAppenderClass;
	}
	public void setCA_ConsoleAppenderClass(String value) {
		ca_ConsoleAppenderClass = value;
	}	
	public String getCA_ConsoleTargetName() {
		return ca_ConsoleTargetName;
	}
	public void setCA_ConsoleTargetName(String value) {
		ca_ConsoleTargetName = value;
	}
	public String getCA_ConsoleTargetValue() {
		return ca_ConsoleTargetValue;
	}
	public void setCA_ConsoleTargetValue(String value) {
		ca_ConsoleTargetValue = value;
	}		
	
	//Layout	
	public String getCA_ConsoleLayoutClass() {
		return ca_ConsoleLayoutClass;
	}
	public void setCA_ConsoleLayoutClass(String value) {
		ca_ConsoleLayoutClass = value;
	}
	public String getCA_ConsoleLayoutPatternName() {
		return ca_ConsoleLayoutPatternName;
	}
	public void setCA_ConsoleLayoutPatternName(String value) {
		ca_ConsoleLayoutPatternName = value;
	}
	public String getCA_ConsoleLayoutPatternValue() {
		return ca_ConsoleLayoutPatternValue;
	}
	public void setCA_ConsoleLayoutPatternValue(String value) {
		ca_ConsoleLayoutPatternValue = value;
	}

	//************* File Appender *************
	public String getFA_FileAppenderName() {
		return fa_FileAppenderName;
	}
	public void setFA_FileAppenderName(String value) {
		fa_FileAppenderName = value;
	}
	public String getFA_FileAppenderClass() {
		return fa_FileAppenderClass;
	}
	public void setFA_FileAppenderClass(String value) {
		fa_FileAppenderClass = value;
	}	
	
	//File Appender :: Parameters
	public HashMap<String , String> getFA_Params() {
		// Returns the live map, so changes made through it change this holder.
		return fa_FileParams;
	}
	/**
	 * Passing null makes later getFA_Param, addFA_Param and removeFA_Param calls throw
	 * NullPointerException.
	 */
	public void setFA_Params(HashMap<String , String> value ) {
		fa_FileParams = value;
	}
	public String getFA_Param(String name) {
		return fa_FileParams.get(name);
	}
	public void addFA_Param(String key, String value) {
		// A repeated key replaces the earlier value.
		fa_FileParams.put(key,value);
	}
	public void removeFA_Param(String key) {
		fa_FileParams.remove(key);
	}
	
	public String getFA_FileParamName() {
		return fa_FileParamName;
	}
	public void setFA_FileParamName(String value) {
		fa_FileParamName = value;
	}
	public String getFA_FileParamValue() {
		return fa_FileParams.get(fa_FileParamName);
	}
	public void setFA_FileParamValue(String value) {
		fa_FileParams.put(fa_FileParamName, value);
		// without a log file there is no file appender to write
		if (value.equals("")) {
			fa_FileAppenderName = "";
		}
	}
	public String getFA_AppendParamName() {
		return fa_AppendParamName;
	}
	public void setFA_AppendParamName(String value) {
		fa_AppendParamName = value;
	}
	public String getFA_AppendParamValue() {
		return fa_FileParams.get(fa_AppendParamName);
	}
	public void setFA_AppendParamValue(String value) {
		fa_FileParams.put(fa_AppendParamName, value);
	}
	
	//File Appender layout
	public String getFA_AppendLayoutClass() {
		return fa_AppendLayoutClass;
	}
	public void setFA_AppendLayoutClass(String value) {
		fa_AppendLayoutClass = value;
	}
	public String getFA_AppendLayoutPatternName() {
		return fa_AppendLayoutPatternName;
	}
	public void setFA_AppendLayoutPatternName(String value) {
		fa_AppendLayoutPatternName = value;
	}
	public String getFA_AppendLayoutPatternValue() {
		return fa_AppendLayoutPatternValue;
	}
	public void setFA_AppendLayoutPatternValue(String value) {
		fa_AppendLayoutPatternValue = value;
	}
	
	// Loggers	
	public HashMap <String, String> getLoggers() {
		// This is also the live map. Keys are logger names and values are their levels.
		return mLoggers;
	}
	public void setLoggers(HashMap <String, String> value) {
		mLoggers = value;
	}
	public void addLogger(String loggerName, String loggerValue) {
		mLoggers.put(loggerName,loggerValue);
	}
	public void removeLogger(String loggerName) {
		mLoggers.remove(loggerName);
	}
	public String getLogger(String loggerName) {
		return mLoggers.get(loggerName);
	}
	
	//<root><level value="xxx"/></root>
	public String getRootLevelValue() {
		// Null until set. The reader fills in "ERROR" when the file has no root level.
		return mRootLevelValue;
	}
	public void setRootLevelValue(String value) {
		mRootLevelValue = value;
	}
		
}
