/*
 * Keeps one process-wide SSLSocketFactory, built from the key store and trust store named in
 * SSLStoreParameters. Each call builds a key from the store paths, passwords and file modification
 * times. The cached factory is returned while that key equals the one it was built with; any
 * difference, including a store file rewritten on disk, builds a new factory that replaces the old
 * one. Only the latest factory is kept, so switching between two parameter sets rebuilds on every
 * switch.
 */
package com.branerix.erpln.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the SSLSocketFactory for a key store and trust store, and keeps it while the store
 * settings and the store files stay unchanged.
 */
public final class SSLFactoryCache
{
    private static final SSLFactoryCache s_instance = new SSLFactoryCache();

    private SSLSocketFactory m_factory;
    private List<Object> m_factoryKey;

    private SSLFactoryCache()
    {
    }

    public static SSLFactoryCache getInstance()
    {
        return s_instance;
    }

    public synchronized SSLSocketFactory getSSLSocketFactory(SSLStoreParameters a_parameters)
            throws BaanConnectionException
    {
        // Arrays.asList compares element by element and accepts nulls, so an absent store and its
        // null time match on later calls; File.lastModified gives 0 for a missing file.
        List<Object> key = Arrays.asList(a_parameters.getKeyStore(), a_parameters.getKeyStorePassword(),
                lastModified(a_parameters.getKeyStore()), a_parameters.getTrustStore(),
                a_parameters.getTrustStorePassword(), lastModified(a_parameters.getTrustStore()));
        if (m_factory == null || !key.equals(m_factoryKey))
        {
            try
            {
                KeyManagerFactory keyManagerFactory = null;
                if (a_parameters.getKeyStore() != null)
                {
                    keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    // The key store password both unlocks the store and recovers the keys inside
                    // it.
                    keyManagerFactory.init(load(a_parameters.getKeyStore(), a_parameters.getKeyStorePassword()),
                            toChars(a_parameters.getKeyStorePassword()));
                }
                TrustManagerFactory trustManagerFactory = null;
                if (a_parameters.getTrustStore() != null)
                {
                    trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init(load(a_parameters.getTrustStore(), a_parameters.getTrustStorePassword()));
                }
                SSLContext context = SSLContext.getInstance("TLS");
                // A null key or trust manager array makes SSLContext.init use the installed
                // default for that side.
                context.init(keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers(),
                        trustManagerFactory == null ? null : trustManagerFactory.getTrustManagers(), null);
                m_factory = context.getSocketFactory();
                // Set only after a successful build; when building throws, the previous factory
                // and key stay in place and the next call tries again.
                m_factoryKey = key;
            }
            catch (Exception e)
            {
                throw new BaanConnectionException("Creating SSL socket factory failed: " + e.getMessage(), 1, e);
            }
        }
        return m_factory;
    }

    private static Long lastModified(String a_path)
    {
        return (a_path == null) ? null : Long.valueOf(new File(a_path).lastModified());
    }

    private static char[] toChars(String a_password)
    {
        return (a_password == null) ? null : a_password.toCharArray();
    }

    private static KeyStore load(String a_path, String a_password) throws Exception
    {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(a_path))
        {
            store.load(in, toChars(a_password));
        }
        return store;
    }
}
