/*
 * Holds the four values the backend reports about itself when the protocol is initialized; they
 * are fixed at construction and returned unchanged by the EISMetaData getters.
 */
package com.branerix.erpln.protocol;

public class EISMetaDataImpl implements EISMetaData
{
    private final String m_userName;
    private final String m_productName;
    private final String m_productVersion;
    private final int m_protocolVersion;

    /**
     * Every argument is stored as given, null included; no value is checked.
     */
    public EISMetaDataImpl(String a_userName, String a_productName, String a_productVersion, int a_protocolVersion)
    {
        m_userName = a_userName;
        m_productName = a_productName;
        m_productVersion = a_productVersion;
        m_protocolVersion = a_protocolVersion;
    }

    public String getEISUserName()
    {
        return m_userName;
    }

    public String getEISProductName()
    {
        return m_productName;
    }

    public String getEISProductVersion()
    {
        return m_productVersion;
    }

    public int getEISprotocolVersion()
    {
        return m_protocolVersion;
    }
}
