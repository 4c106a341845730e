/*
 * Holds connection points in a map keyed by name. The map is filled either by load, which runs
 * ParseXml over the file given to setConnectionPointsLocation, or directly through
 * setConnectionPoints. load parses at most once until cleanup clears the initialized flag and the
 * map. save writes the current map back to the same file, in the element and attribute layout that
 * ParseXml reads. The filename must be set before load or save.
 */
package com.branerix.erpln.util;

import com.branerix.erpln.util.encryption.PasswordEncryption;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
* The Class ConnectionPointsManager. 
* 
*/
public class ConnectionPointsManager
{

    /**
     * Instantiates a new connection points manager.
     */
    public ConnectionPointsManager() {
        super();
    }
    
    // connection points
    private HashMap<String, ConnectionPoint> mConnectionPoints = new HashMap<String, ConnectionPoint>();
    
    // connection points filename
    private String mFilename;
    
    // initialized flag
    private boolean mInitialized;
    
    private static final Logger LOG = ESAPI.getLogger(ConnectionPointsManager.class) ;

    /**
     * Sets the connection points location.
     *
     * @param iFilename the new connection points location
     */
    public void setConnectionPointsLocation(String iFilename){
        // No check is made here; if the name is still null, load logs and returns without setting
        // the initialized flag, so a later call tries again.
        mFilename = iFilename;    	
    	
    }
    
    /**
     * Gets the connection point.
     *
     * @param iConnectionName the connection name
     * @return the connection point
     */
    public ConnectionPoint getCP(String iConnectionName){
        // Returns null for an unknown name; an alias entry is returned as it is, not followed to
        // its linkTo target.
        return mConnectionPoints.get(iConnectionName);
    }
    
    /**
     * Load. The connection points file is parsed only once until cleanup is called.
     */
    public synchronized void load()
    {
        // Because the method is synchronized, concurrent first calls parse only once.
        // ParseXml.parse logs read and parse errors instead of throwing, so the flag is set even
        // then, and the map holds only the entries completed before the error.
        if(!mInitialized)
        {
            if(mFilename == null)
            {
            	LOG.info(Logger.EVENT_UNSPECIFIED, "Filename not found (connectionpoints.xml)");
                return;
            }
            ParseXml parser = new ParseXml();
            parser.parse(mFilename);
            // The parser's map replaces the current one wholesale, discarding any entries given
            // through setConnectionPoints.
            mConnectionPoints = parser.getConnectionPoints();
            mInitialized = true;
        }
    }

    /**
     * Cleanup.
     */
    public void cleanup()
    {
        // Clearing the flag lets the next load parse the file again; until then the map is null.
        mInitialized = false;
        mConnectionPoints = null;
    }

    /**
     * Sets the connection points.
     *
     * @param iConnectionPoints the new connection points
     */
    public void setConnectionPoints(HashMap<String, ConnectionPoint> iConnectionPoints)
    {
        // Replaces the map reference; load overwrites it only while the initialized flag is false.
        mConnectionPoints = iConnectionPoints;
    }

    /**
     * Gets the connection points.
     *
     * @return the connection points
     */
    public HashMap<String, ConnectionPoint> getConnectionPoints()
    {
        // Returns the field itself, so changes the caller makes to it show up in the next save.
        return mConnectionPoints;
    }
    
    /**
     * A value as an XML attribute value; quotes, ampersands and angle brackets are escaped, so the
     * parser reads back the value itself. Null is written as the text "null".
     */
    private static String escape(String iValue) {
        return XmlUtil.escapeAttributeValue(String.valueOf(iValue));
    }

    /**
     * Save.
     */
    public void save()
    {
        // FileWriter opens and truncates the file before anything is built; the whole document is
        // assembled in memory and written in a single call after the loop.
        File connPointOutFile = new File(mFilename);
		// The writer is closed also when writing fails.
		try (FileWriter connPointFile = new FileWriter(connPointOutFile)) {
			StringBuffer stringBuf = new StringBuffer();
			stringBuf.append( "<?xml version='1.0'?>\n<connectionpoints>\n" );
			// Entries come out in the HashMap's iteration order, not the order they had in the
			// file.
			Collection<ConnectionPoint> col =  mConnectionPoints.values();
			Iterator<ConnectionPoint> iterator = col.iterator();
			while (iterator.hasNext()){
				ConnectionPoint connPoint = iterator.next();
				// Aliases carry only name, linkto and company, and ParseXml requires name and
				// linkto back.
				if(connPoint.isAlias()){
					stringBuf.append( "\t<alias\n\t\tname='" + escape(connPoint.getName()) + "'\n");
					stringBuf.append( "\t\tlinkto='" + escape(connPoint.getLinkTo()) + "'\n");
					stringBuf.append( "\t\tcompany='"+ connPoint.getBdeManagerCompany() + "'>\n");
					stringBuf.append( "\t</alias>\n");
				}else{
					stringBuf.append( "\t<connectionpoint\n\t\tname='" + escape(connPoint.getName()) + "'\n");
					stringBuf.append( "\t\thostname='" + escape(connPoint.getHostName()) + "'\n");
					stringBuf.append( "\t\tport='"+ connPoint.getPort() + "'\n");
					stringBuf.append( "\t\ttimerdelay='"+ connPoint.getTimerDelay() + "'\n");
					stringBuf.append( "\t\tmaxconnections='"+ connPoint.getMaxConnections() + "'\n");
					stringBuf.append( "\t\tmaxreferences='"+ connPoint.getMaxReferences() + "'\n");
					stringBuf.append( "\t\tmaxthreads='"+ connPoint.getMaxThreads() + "'\n");
					// Written as true or false; on read, only the exact text false changes the
					// setting.
					stringBuf.append( "\t\tforcecleanup='"+ (connPoint.getForceCleanup()?"true":"false") + "'>\n");
					
					// A connection point without an activation is written with no activation
					// child.
					ConnectionPointActivation activation = connPoint.getActivation();
					if(activation != null){
						stringBuf.append( "\t\t\t<activation\n\t\t\ttype='" + escape(activation.getActivationType()) + "'\n");
						stringBuf.append( "\t\t\tbse='" + escape(activation.getActivationBse()) + "'\n");
						stringBuf.append( "\t\t\tbshell='" + escape(activation.getActivationBshell()) + "'\n");
						stringBuf.append( "\t\t\tcompany='" + activation.getActivationCompany() + "'\n");
						
						// An empty user, password or tenant is left out of the output.
						if (!activation.getActivationUser() .equals(""))
						{
							stringBuf.append( "\t\t\tuser='" + escape(activation.getActivationUser()) + "'\n");
						}
						
						if (!activation.getActivationPassword().equals(""))
						{
							// The password goes through PasswordEncryption.getEncryptionPassword
							// and is then escaped; ParseXml applies getDecryptionPassword to it
							// when reading.
							stringBuf.append( "\t\t\tpassword='" + escape(PasswordEncryption.getEncryptionPassword(activation.getActivationPassword())) + "'\n");
						}
						
						if (!activation.getActivationTenant().equals(""))
						{
							stringBuf.append( "\t\t\ttenant='" + escape(activation.getActivationTenant()) + "'\n");
						}
						// Environment and daemon options are left out only when null, so an empty
						// value is written as an empty attribute.
						if ( activation.getActivationEnvironment() != null )
						{
							stringBuf.append( "\t\t\tenvironment='" + escape(activation.getActivationEnvironment()) + "'\n");
						}
						if ( activation.getActivationDaemonOptions() != null )
						{
							stringBuf.append( "\t\t\tdaemonoptions='" + escape(activation.getActivationDaemonOptions()) + "'\n");
						}
						stringBuf.append( "\t\t/>\n");
					}
					stringBuf.append( "\t</connectionpoint>\n");
				}
			}
			stringBuf.append( "</connectionpoints>" );
			connPointFile.write(stringBuf.toString());
		} catch (IOException e) {
			// Errors are logged, not rethrown, so callers cannot tell from save whether the file
			// was written.
			LOG.error(Logger.EVENT_FAILURE, "Failed writing " + mFilename + " file, cause: " + e.getMessage(), e);
		}
    }
}
