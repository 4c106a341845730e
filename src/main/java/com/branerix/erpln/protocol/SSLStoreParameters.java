/*
 * Carries the paths and passwords of a key store and a trust store as mutable values.
 * SSLFactoryCache reads them on each call, so changing one after a factory exists makes the next
 * call build a new factory.
 */
package com.branerix.erpln.protocol;

/**
 * The key store and trust store used for TLS connections, with their passwords. Null paths mean
 * the JVM's defaults.
 */
public class SSLStoreParameters
{
    private String m_keyStore;
    /**
     * Also used as the password of the keys inside the key store.
     */
    private String m_keyStorePassword;
    private String m_trustStore;
    private String m_trustStorePassword;

    public String getKeyStore()
    {
        return m_keyStore;
    }

    public void setKeyStore(String a_keyStore)
    {
        m_keyStore = a_keyStore;
    }

    public String getKeyStorePassword()
    {
        return m_keyStorePassword;
    }

    public void setKeyStorePassword(String a_keyStorePassword)
    {
        m_keyStorePassword = a_keyStorePassword;
    }

    public String getTrustStore()
    {
        return m_trustStore;
    }

    public void setTrustStore(String a_trustStore)
    {
        m_trustStore = a_trustStore;
    }

    public String getTrustStorePassword()
    {
        return m_trustStorePassword;
    }

    public void setTrustStorePassword(String a_trustStorePassword)
    {
        m_trustStorePassword = a_trustStorePassword;
    }
}
