/*
 * Carries the attributes of one activation element as the parser sets them, read back when the
 * file is saved or a connection spec is resolved. Type, BSE, bshell, environment and daemon
 * options start as null. User, password and tenant start as empty text, so their getters return
 * null only after a setter stored null.
 */
package com.branerix.erpln.util;

/**
 * The activation element of a connection point: how the backend is started and logged in to.
 */
public class ConnectionPointActivation
{
    private String mType;

    private String mBse;

    /**
     * -1 when the activation names no company.
     */
    private int mCompany = -1;

    private String mBshell;

    /**
     * Null when absent, so save leaves the attribute out.
     */
    private String mDaemonOptions;

    private String mEnvironment;

    private String mUser = "";

    /**
     * Held in plain text; connectionpoints.xml holds it encoded.
     */
    private String mPassword = "";

    private String mTenant = "";

    public String getActivationType()
    {
        return mType;
    }

    public void setActivationType(String iType)
    {
        mType = iType;
    }

    public String getActivationBse()
    {
        return mBse;
    }

    public void setActivationBse(String iBse)
    {
        mBse = iBse;
    }

    public int getActivationCompany()
    {
        return mCompany;
    }

    /**
     * Trims before parsing, so ' 100 ' gives 100; text that is not a decimal int throws
     * NumberFormatException and keeps the previous value, -1 by default.
     */
    public void setActivationCompany(String iCompany)
    {
        mCompany = Integer.parseInt(iCompany.trim());
    }

    public String getActivationBshell()
    {
        return mBshell;
    }

    public void setActivationBshell(String iBshell)
    {
        mBshell = iBshell;
    }

    public String getActivationDaemonOptions()
    {
        return mDaemonOptions;
    }

    public void setActivationDaemonOptions(String iDaemonOptions)
    {
        mDaemonOptions = iDaemonOptions;
    }

    public String getActivationEnvironment()
    {
        return mEnvironment;
    }

    public void setActivationEnvironment(String iEnvironment)
    {
        mEnvironment = iEnvironment;
    }

    public String getActivationUser()
    {
        return mUser;
    }

    public void setActivationUser(String iUser)
    {
        mUser = iUser;
    }

    public String getActivationPassword()
    {
        return mPassword;
    }

    public void setActivationPassword(String iPassword)
    {
        // Stores the text as given; this setter does no decoding of its own.
        mPassword = iPassword;
    }

    public String getActivationTenant()
    {
        return mTenant;
    }

    public void setActivationTenant(String iTenant)
    {
        mTenant = iTenant;
    }
}
