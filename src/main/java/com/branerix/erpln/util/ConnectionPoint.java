/*
 * Holds one parsed entry of the connection points file: either a real point with host, port,
 * limits and an activation, or an alias that refers to another entry by name and may add a company
 * of its own. The numeric setters take the attribute text, trim it and parse it as a decimal int.
 * A missing or non-numeric attribute therefore fails with an exception instead of keeping the
 * default. Whether an entry is an alias depends only on whether a link target has been set.
 */
package com.branerix.erpln.util;

/**
 * One entry of connectionpoints.xml: a connection point with its activation, or an alias that
 * links to another entry by name. ParseXml sets the fields from attribute strings.
 */
public class ConnectionPoint
{
    private String mName;

    private String mHostName;

    private int mPort;

    private int mTimerDelay;

    private int mMaxConnections;

    private int mMaxReferences;

    private int mMaxThreads;

    /**
     * Stays true unless the entry sets it, so a point without the attribute forces cleanup.
     */
    private boolean mForceCleanup = true;

    /**
     * Set only for an alias.
     */
    private String mLinkTo;

    /**
     * -1 until an alias names a company.
     */
    private int mBdeManagerCompany = -1;

    private ConnectionPointActivation mActivation;

    public String getName()
    {
        return mName;
    }

    public void setName(String iName)
    {
        mName = iName;
    }

    public String getHostName()
    {
        return mHostName;
    }

    public void setHostName(String iHostName)
    {
        mHostName = iHostName;
    }

    public int getPort()
    {
        return mPort;
    }

    /**
     * A value such as ' 7001 ' becomes 7001; null throws NullPointerException, and text like '7a'
     * throws NumberFormatException.
     */
    public void setPort(String iPort)
    {
        mPort = Integer.parseInt(iPort.trim());
    }

    public int getTimerDelay()
    {
        return mTimerDelay;
    }

    public void setTimerDelay(String iTimerDelay)
    {
        mTimerDelay = Integer.parseInt(iTimerDelay.trim());
    }

    public int getMaxConnections()
    {
        return mMaxConnections;
    }

    public void setMaxConnections(String iMaxConnections)
    {
        mMaxConnections = Integer.parseInt(iMaxConnections.trim());
    }

    public int getMaxReferences()
    {
        return mMaxReferences;
    }

    public void setMaxReferences(String iMaxReferences)
    {
        mMaxReferences = Integer.parseInt(iMaxReferences.trim());
    }

    public int getMaxThreads()
    {
        return mMaxThreads;
    }

    public void setMaxThreads(String iMaxThreads)
    {
        mMaxThreads = Integer.parseInt(iMaxThreads.trim());
    }

    public boolean getForceCleanup()
    {
        return mForceCleanup;
    }

    public void setForceCleanup(boolean iForceCleanup)
    {
        mForceCleanup = iForceCleanup;
    }

    public String getLinkTo()
    {
        return mLinkTo;
    }

    public void setLinkTo(String iLinkTo)
    {
        mLinkTo = iLinkTo;
    }

    /**
     * An empty link target still counts as an alias; only null marks a real point.
     */
    public boolean isAlias()
    {
        return mLinkTo != null;
    }

    public int getBdeManagerCompany()
    {
        return mBdeManagerCompany;
    }

    public void setBdeManagerCompany(String iCompany)
    {
        mBdeManagerCompany = Integer.parseInt(iCompany.trim());
    }

    /**
     * Replaces any earlier activation of this entry.
     */
    public ConnectionPointActivation createActivation()
    {
        mActivation = new ConnectionPointActivation();
        return mActivation;
    }

    public ConnectionPointActivation getActivation()
    {
        return mActivation;
    }
}
