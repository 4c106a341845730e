/*
 * Holds the settings for one connection to a backend (credentials, tenant, client details, host
 * and port, activation parameters and pool limits) and serves as the JCA ConnectionSpec and
 * ConnectionRequestInfo as well as the protocol's ConnectionConfig. A spec is either filled in
 * directly through the full constructor and setters, or built from a connection point name that
 * stays unresolved until a ConnectionPointsManager is supplied. At that point
 * resolveConnectionPoint looks the name up and follows at most one alias. It then copies host,
 * port, limits and activation data into the fields, filling user, password, tenant and company
 * only where they are still empty or -1. mResolved records whether that lookup is still pending,
 * and getConnectionMethod turns the activation type string into the numeric code reported by
 * getConnectionMethodString.
 */
package com.branerix.erpln.jca;

import com.branerix.erpln.protocol.ConnectionConfig;
import com.branerix.erpln.util.ConnectionPoint;
import com.branerix.erpln.util.ConnectionPointActivation;
import com.branerix.erpln.util.ConnectionPointsManager;
import com.branerix.erpln.util.LogUtils;

import java.util.Objects;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionRequestInfo;

import org.apache.log4j.Logger;

public class ConnectionSpecImpl implements ConnectionSpec, ConnectionRequestInfo, ConnectionConfig
{
    /**
     * Empty by default; resolution replaces it, together with the password, by the activation's
     * user only while it is null or empty, so a user set before resolution is kept.
     */
    private String            mUserName             = "";

    private String            mPassword             = "";

    private String            mTenant               = "";

    private String            mClientLocationHost   = "";

    private String            mClientLocationIP     = "";

    private String            mClientLanguage       = "";

    private String            mClientLocale         = "";

    private String            mApplication          = "";

    /**
     * Assigned by reference in clone and ignored by both equals and hashCode.
     */
    private OAuth2Callback    mOAuth2Callback;

    /**
     * Null for specs built from explicit settings, and clone uses that to pick which constructor
     * to copy through. After an alias is resolved it holds the target's name, not the alias.
     */
    private String            mConnectionPoint;

    private String            mBackend;

    private int               mPort;

    /**
     * Matched case-insensitively by getConnectionMethod, where any unrecognised value yields code
     * 3.
     */
    private String            mActivationType       = "";

    private int               mTimerDelay           = 0;

    private int               mMaxConnections       = 0;

    /**
     * Kept raw, including negative values, so equals compares the stored number rather than what
     * getMaxReferences reports.
     */
    private int               mMaxReferences        = 0;

    private int               mMaxThreads           = 0;

    private boolean           mForceCleanup         = true;

    /**
     * -1 unless the last resolution went through an alias entry, which supplies the value.
     */
    private int               mBdeManagerCompany    = -1;

    private String            mBSE;

    private String            mBshellName;

    /**
     * -1 means not set: resolution then takes the activation's company, while any other value set
     * beforehand survives resolution.
     */
    private int               mCompany              = -1;

    private String            mCommand;

    private String            mDaemonOptions;

    /**
     * Until this is set, a spec built from a connection point name cannot be resolved; clones
     * share the same manager.
     */
    private ConnectionPointsManager mConnectionPointsManager;

    /**
     * False only while a connection point name awaits lookup; the explicit and no-argument
     * constructors start true because there is nothing to look up.
     */
    private boolean           mResolved;

    private static Logger     LOG                   = Logger.getLogger(ConnectionSpecImpl.class);


    /**
     * Builds a fully specified spec with no connection point, so it counts as resolved and
     * resolution never overwrites these values; user, password, tenant and client fields stay
     * empty strings.
     */
    public ConnectionSpecImpl(String iBackend,
                              String iActivationType,
                              int iPort,
                              String iBSE,
                              String iBshellName,
                              String iCommand,
                              String iDaemonOptions,
                              int iCompany)
    {
        mBackend        = iBackend;
        mActivationType = iActivationType;
        mPort           = iPort;
        mBSE            = iBSE;
        mBshellName     = iBshellName;
        mCommand        = iCommand;
        mDaemonOptions  = iDaemonOptions;
        mCompany        = iCompany;
        mResolved       = true;
    }


    /**
     * Fields without initialisers stay null or zero, and the company stays -1.
     */
    public ConnectionSpecImpl()
    {
        mResolved = true;
    }


    /**
     * Stores only the name; host, port and activation stay unset until setConnectionPointsManager
     * runs the lookup.
     */
    public ConnectionSpecImpl(String iConnectionPoint)
    {
        mConnectionPoint = iConnectionPoint;
        mResolved = false;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#clone() */
    @Override
    public Object clone()
    {
        ConnectionSpecImpl copy;

        // The named constructor marks the copy unresolved, so mResolved is copied explicitly
        // afterwards. Copying the manager too means a later setConnectionPoint on the copy
        // resolves at once.
        if (mConnectionPoint != null) {
            copy                    = new ConnectionSpecImpl(mConnectionPoint);
            copy.mConnectionPointsManager   = this.mConnectionPointsManager;
            copy.mActivationType    = this.mActivationType;
            copy.mBackend           = this.mBackend;
            copy.mPort              = this.mPort;
            copy.mBSE               = this.mBSE;
            copy.mBshellName        = this.mBshellName;
            copy.mCommand           = this.mCommand;
            copy.mDaemonOptions     = this.mDaemonOptions;
            copy.mCompany           = this.mCompany;
            copy.mResolved          = this.mResolved;
        }
        else {
            // Without a connection point the explicit constructor carries the backend settings and
            // marks the copy resolved.
            copy = new ConnectionSpecImpl(mBackend, 
                                          mActivationType,
                                          mPort,
                                          mBSE,
                                          mBshellName,
                                          mCommand,
                                          mDaemonOptions,
                                          mCompany);
        }

        // Fields common to both branches are copied here; strings and the callback are shared by
        // reference.
        copy.mTimerDelay        = this.mTimerDelay;
        copy.mMaxReferences     = this.mMaxReferences;
        copy.mMaxThreads        = this.mMaxThreads;
        copy.mMaxConnections    = this.mMaxConnections;
        copy.mForceCleanup      = this.mForceCleanup;

        copy.mUserName          = this.mUserName;
        copy.mPassword          = this.mPassword;
        copy.mTenant            = this.mTenant;

        copy.mBdeManagerCompany = this.mBdeManagerCompany;

        copy.mClientLocationHost = this.mClientLocationHost;
        copy.mClientLocationIP   = this.mClientLocationIP;
        copy.mClientLanguage     = this.mClientLanguage;
        copy.mClientLocale       = this.mClientLocale;
        copy.mApplication  = this.mApplication;

        copy.mOAuth2Callback     = this.mOAuth2Callback;
        
        return copy;
    }


    public int getTimerDelay()
    {
        return mTimerDelay;
    }


    public void setTimerDelay(int pDelay)
    {
        mTimerDelay = pDelay;
    }



    @Override
    public String getUser()
    {
        return mUserName;
    }


    public void setUser(String iUserName)
    {
        mUserName = iUserName;
    }


    @Override
    public String getPassword()
    {
        return mPassword;
    }


    public void setPassword(String iPassword)
    {
        mPassword = iPassword;
    }


    @Override
    public String getTenant()
    {
        return(mTenant);
    }
    
    public void setTenant(String iTenant)
    {
        mTenant = iTenant;
    }
    
    
    public String getConnectionPoint()
    {
        return mConnectionPoint;
    }


    /**
     * With a manager present the new name is looked up at once, and a failed lookup throws after
     * mConnectionPoint has already changed. User, tenant and company filled in by an earlier
     * resolution count as set and are kept.
     */
    public void setConnectionPoint(String iConnectionPoint) throws ResourceException 
    {
        mConnectionPoint = iConnectionPoint;

        if (mConnectionPointsManager != null) {
            resolveConnectionPoint();
        }
        else {
            // Without a manager the lookup is deferred until setConnectionPointsManager is called.
            mResolved = false;
        }
    }


    public String getActivationType()
    {
        return mActivationType;
    }


    public void setActivationType(String iActivationType)
    {
        mActivationType = iActivationType;
    }


    @Override
    public String getBackend()
    {
        return mBackend;
    }


    public void setBackend(String iBackend)
    {
        mBackend = iBackend;
    }


    @Override
    public int getPort()
    {
        return mPort;
    }


    public void setPort(int iPort)
    {
        mPort = iPort;
    }


    @Override
    public int getCompany()
    {
        return mCompany;
    }


    public void setCompany(int iCompany)
    {
        mCompany = iCompany;
    }

    public int getBdeManagerCompany()
    {
        return(mBdeManagerCompany);
    }

    public void setBdeManagerCompany(int iBdeManagerCompany)
    {
        mBdeManagerCompany = iBdeManagerCompany;
    }

    /**
     * A stored -1 is reported as 2147483647, while 0 is returned as 0 and is not treated as
     * unlimited here.
     */
    public int getMaxReferences()
    {
        if (mMaxReferences < 0) {
            // Negative value -> infinity
            return Integer.MAX_VALUE;
        }
        return mMaxReferences;
    }

    public void setMaxReferences(int iMaxReferences)
    {
        mMaxReferences = iMaxReferences;
    }

    public int getMaxThreads()
    {
        if (mMaxThreads < 0) {
            // Negative value -> infinity
            return Integer.MAX_VALUE;
        }
        return mMaxThreads;
    }

    public void setMaxThreads(int iMaxThreads)
    {
        mMaxThreads = iMaxThreads;
    }

    /**
     * Returns the raw value; unlike max references and max threads, negatives are not mapped to
     * Integer.MAX_VALUE.
     */
    public int getMaxConnections()
    {
        return mMaxConnections;
    }


    public void setMaxConnections(int iMaxConnections)
    {
        mMaxConnections = iMaxConnections;
    }


    public boolean getForceCleanup()
    {
        return mForceCleanup;
    }


    public void setForceCleanup(boolean iValue)
    {
        mForceCleanup = iValue;
    }


    @Override
    public String getBSE()
    {
        return mBSE;
    }


    public void setBSE(String bse)
    {
        mBSE = bse;
    }


    @Override
    public String getBshellName()
    {
        return mBshellName;
    }


    public void setBshellName(String bshellname)
    {
        mBshellName = bshellname;
    }


    @Override
    public String getCommand()
    {
        return mCommand;
    }


    public void setCommand(String command)
    {
        mCommand = command;
    }


    @Override
    public String getDaemonOptions()
    {
        return mDaemonOptions;
    }


    public void setDaemonOptions(String options)
    {
        mDaemonOptions = options;
    }


    @Override
    public int hashCode()
    {
        // Password, timer delay, pool limits, cleanup flag and the client and application fields
        // do not feed the hash. Nor do the connection point name and the BDE manager company,
        // which equals does not compare.
        final int PRIME = 31;
        // Standard multiply-by-31 fold in which a null string contributes 0. Every hashed field is
        // also compared by equals, so equal specs always hash alike.
        int result = 1;
        result = PRIME * result + ((mUserName == null) ? 0 : mUserName.hashCode());
        result = PRIME * result + ((mTenant == null) ? 0 : mTenant.hashCode());
        result = PRIME * result + ((mBackend == null) ? 0 : mBackend.hashCode());
        result = PRIME * result + mPort;
        result = PRIME * result + mCompany;
        result = PRIME * result + ((mActivationType == null) ? 0
                                                            : mActivationType.hashCode());
        result = PRIME * result + ((mBSE == null) ? 0 : mBSE.hashCode());
        result = PRIME * result + ((mBshellName == null) ? 0 : mBshellName.hashCode());
        result = PRIME * result + ((mCommand == null) ? 0 : mCommand.hashCode());
        result = PRIME * result + ((mDaemonOptions == null) ? 0 
                                                            : mDaemonOptions.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj)
    {
        // Compares credentials, backend and activation settings, timer delay and pool limits;
        // client fields, application, callback, connection point name and BDE manager company play
        // no part.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses instanceof rather than a class check, so a subclass instance can compare equal to
        // this one.
        if (!(obj instanceof ConnectionSpecImpl)) {
            return false;
        }
        ConnectionSpecImpl other = (ConnectionSpecImpl) obj;
        if (!Objects.equals(mUserName, other.mUserName)) {
            return false;
        }
        // The password is compared even though hashCode leaves it out, which stays consistent
        // because the hash only covers a subset.
        if (!Objects.equals(mPassword, other.mPassword)) {
            return false;
        }
        if (!Objects.equals(mTenant, other.mTenant)) {
            return false;
        }
        if (!Objects.equals(mBackend, other.mBackend)) {
            return false;
        }
        if (mPort != other.mPort) {
            return false;
        }
        if (!Objects.equals(mActivationType, other.mActivationType)) {
            return false;
        }
        if (!Objects.equals(mBSE, other.mBSE)) {
            return false;
        }

        if (!Objects.equals(mBshellName, other.mBshellName)) {
            return false;
        }

        if (!Objects.equals(mCommand, other.mCommand)) {
            return false;
        }
        if (mCompany != other.mCompany) {
            return false;
        }
        if (!Objects.equals(mDaemonOptions, other.mDaemonOptions)) {
            return false;
        }
        if (mTimerDelay != other.mTimerDelay) {
            return false;
        }
        // Raw values are compared, so stored limits of -1 and -5 differ even though both getters
        // report Integer.MAX_VALUE.
        if (mMaxReferences != other.mMaxReferences) {
            return false;
        }
        if (mMaxThreads != other.mMaxThreads) {
            return false;
        }
        if (mMaxConnections != other.mMaxConnections) {
            return false;
        }
        if (mForceCleanup != other.mForceCleanup) {
            return false;
        }
        return true;
    }

    
    @Override
    public String getClientLocationHost()
    {
        return mClientLocationHost;
    }


    public void setClientLocationHost(String hostname)
    {
        mClientLocationHost = hostname;
    }


    @Override
    public String getClientLocationIP()
    {
        return mClientLocationIP;
    }


    public void setClientLocationIP(String ipAddress)
    {
        mClientLocationIP = ipAddress;
    }


    @Override
    public String getClientLanguage()
    {
        return mClientLanguage;
    }


    public void setClientLanguage(String language)
    {
        mClientLanguage = language;
    }


    @Override
    public String getClientLocale()
    {
        return mClientLocale;
    }


    public void setClientLocale(String locale)
    {
        mClientLocale = locale;
    }


    // Numeric connection method codes, named in getConnectionMethodString()
    @Override
    public int getConnectionMethod()
    {
        // mActivationType must not be null here. For example "BaanLogin_SSL" gives 8 because case
        // is ignored, whereas the "EA:" prefix test is case-sensitive, so "ea:x" falls through to
        // 3.
        if (   (mActivationType.compareToIgnoreCase("rexec") == 0)
            || (mActivationType.compareToIgnoreCase("execbaan") == 0)) {
            return 1;
        }
        else if (mActivationType.compareToIgnoreCase("baanlogin") == 0) {
            return 2;
        }
        else if (mActivationType.compareToIgnoreCase("baanlogin_sso") == 0) {
            return 6;
        }
        else if (mActivationType.compareToIgnoreCase("baanlogin_ssl") == 0) {
            return 8;
        }
        else if (mActivationType.compareToIgnoreCase("socketout") == 0) {
            return 3;
        }
        else if (mActivationType.compareToIgnoreCase("socket_sso") == 0) {
            return 7;
        }
        else if (mActivationType.compareToIgnoreCase("socket_ticket") == 0) {
            return 9;
        }
        else if (mActivationType.compareToIgnoreCase("socketin") == 0) {
            return 4;
        }
        else if (mActivationType.compareToIgnoreCase("http_basic") == 0) {
            return 10;
        }
        else if (mActivationType.compareToIgnoreCase("http_oauth2") == 0) {
            return 11;
        }
        else if (mActivationType.startsWith("EA:")) {
            return 5;
        }
        // Empty or unrecognised activation types default to the socketout code.
        return 3;
    }
    

    public void setConnectionPointsManager(ConnectionPointsManager cpMan) throws ResourceException 
    {
        mConnectionPointsManager = cpMan;
        // Resolves only when a lookup is pending, so a spec that is explicit or already resolved
        // is left untouched; a failed lookup throws and leaves mResolved false.
        if (!mResolved) {
            resolveConnectionPoint();
        }
    }


    /**
     * Requires mConnectionPointsManager to be non-null, which both callers check before calling.
     */
    private void resolveConnectionPoint() throws ResourceException 
    {
        ConnectionPoint endPoint;

        LOG.info(LogUtils.logSanitize("resolveConnectionPoint: " + mConnectionPoint));

        // A null result means the name is unknown, which is reported as a ResourceException.
        endPoint = mConnectionPointsManager.getCP(mConnectionPoint);
        if (endPoint == null) {
            /* Destination not defined */
            String errorMsg = "Connectionpoint: " + mConnectionPoint + " not defined";

            LOG.error(LogUtils.logSanitize(errorMsg));
            throw new ResourceException(errorMsg);
        }

        // A plain connection point has no BDE manager company, so one left from an earlier alias
        // is reset.
        mBdeManagerCompany = -1;
        if (endPoint.isAlias()) {
            // Alias
            String aliasName = mConnectionPoint;

            // Only one level of aliasing is followed. The name is replaced by the target, so
            // afterwards getConnectionPoint returns the target rather than the alias. The BDE
            // manager company comes from the alias entry.
            mConnectionPoint = endPoint.getLinkTo();
            mBdeManagerCompany = endPoint.getBdeManagerCompany();
            endPoint = mConnectionPointsManager.getCP(mConnectionPoint);
            
            if (endPoint == null) {
                /* Destination not defined */
                String errorMsg = "Alias from: '" + aliasName + "' To: '" + mConnectionPoint + "' not defined";

                LOG.error(LogUtils.logSanitize(errorMsg));
                throw new ResourceException(errorMsg);
            }

            if (endPoint.isAlias()) {
                // Alias to alias not supported
                String errorMsg = "Alias from: '" + aliasName + "' to another Alias: '" + mConnectionPoint + "' not allowed";

                LOG.error(LogUtils.logSanitize(errorMsg));
                throw new ResourceException(errorMsg);
            }
        }

        ConnectionPointActivation activation;

        // Host, port, timer delay and pool limits overwrite any earlier values unconditionally,
        // whether or not an activation exists.
        activation      = endPoint.getActivation();
        mBackend        = endPoint.getHostName();
        mPort           = endPoint.getPort();
        mTimerDelay     = endPoint.getTimerDelay();
        mMaxConnections = endPoint.getMaxConnections();
        mMaxReferences  = endPoint.getMaxReferences();
        mMaxThreads     = endPoint.getMaxThreads();
        mForceCleanup   = endPoint.getForceCleanup();
        if (activation != null) {
            // Activation type, BSE, bshell, command and daemon options likewise replace values set
            // by the caller.
            mActivationType = activation.getActivationType();
            mBSE            = activation.getActivationBse();
            mBshellName     = activation.getActivationBshell();
            mCommand        = activation.getActivationEnvironment();
            mDaemonOptions  = activation.getActivationDaemonOptions();

            if (mCompany == -1) {
                mCompany = activation.getActivationCompany();
            }

            if (   (mUserName == null)
                || (mUserName.length() == 0)) {
                // Username not set, get it from the activation object.
                mUserName = activation.getActivationUser();
                // The password is taken together with the user, so a password set without a user
                // is replaced by the activation's.
                mPassword = activation.getActivationPassword();
            }

            if (   (mTenant == null)
                || (mTenant.length() == 0)) {
                // Tenant not set, get it from the activation object.
                mTenant     = activation.getActivationTenant();
            }

            // The check avoids building the message unless debug logging is on; the password is
            // left out of it.
            if (LOG.isDebugEnabled()) {
                LOG.debug(LogUtils.logSanitize("Activation type:" + activation.getActivationType()
                              + " company number:" + Integer.toString(mCompany)
                              + " user:'" + mUserName + "'"
                              + (  ((mTenant != null) && (mTenant.length() > 0)) 
                                 ? (" tenant:" + mTenant) 
                                 : "")));
            }
        }
        else {
            // Keeps getConnectionMethod from dereferencing null when the connection point has no
            // activation.
            if (mActivationType == null) {
                mActivationType = "";
            }
        }

        // Reached only after every lookup succeeded; any exception leaves mResolved at its earlier
        // value.
        mResolved = true;
    }


    @Override
    public String toString()
    {
        // Password, company and client fields are left out. Null parts are skipped, the port is
        // always printed and each part ends with a space, e.g. "[Backend]host
        // [Activation]socketout [Port]7150 ".
        String retString = "";

        if (mConnectionPoint != null) {
            retString += "[ConnectionPoint]" + mConnectionPoint + " ";
        }
        if (mBackend != null) {
            retString += "[Backend]" + mBackend + " ";
        }
        if (mActivationType != null) {
            retString += "[Activation]" + mActivationType + " ";
        }
        retString += "[Port]" + Integer.toString(mPort) + " ";
        if (mBSE != null) {
            retString += "[BSE]" + mBSE + " ";
        }
        if (mUserName != null) {
            retString += "[User]" + mUserName + " ";
        }
        // Unlike the user, an empty tenant is skipped as well as a null one.
        if ((mTenant != null) && (mTenant.length() > 0)) {
            retString += "[Tenant]" + mTenant + " ";
        }

        return(retString);
    }

    /**
     * Return the connection method string
     * @return  String
     *         : The connection method
     */
    @Override
    public String getConnectionMethodString()
    {
        // The names do not always repeat the activation type: "execbaan" yields "REXEC", and
        // "socket_sso" yields "SOCKETOUT_SSO".
        switch (getConnectionMethod()) {
            case 1: return "REXEC";
            case 2: return "BAANLOGIN";
            case 3: return "SOCKETOUT";
            case 4: return "SOCKETIN";
            case 5: return "EA";
            case 6: return "BAANLOGIN_SSO";
            case 7: return "SOCKETOUT_SSO";
            case 8: return "BAANLOGIN_SSL";
            case 9: return "SOCKETOUT_TICKET";
            case 10: return "HTTP_BASIC";
            case 11: return "HTTP_OAUTH2";
        }

        // Not reached, since getConnectionMethod only returns values 1 to 11.
        return "none";
    }
    
    /**
     * Getter for APPLICATION
     * @return  the application
     */
    @Override
    public  String getApplication()
    {
           return mApplication;
    }
    
    /**
     * Setter  for APPLICATION.
     * @param application : mApplication
     */
    public void setApplication(String application)
    {
           mApplication = application;
    }
    
    @Override
    public OAuth2Callback getOAuth2Callback()
    {
        return mOAuth2Callback;
    }

    /**
     * The callback is ignored by equals and hashCode, and clones share the same instance.
     */
    public void setOAuth2Callback(OAuth2Callback iOAuth2Callback)
    {
        mOAuth2Callback = iOAuth2Callback;
    }
}
