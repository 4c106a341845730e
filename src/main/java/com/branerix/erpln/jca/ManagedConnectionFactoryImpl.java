package com.branerix.erpln.jca;

import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.erpln.protocol.DsSessionLayer;
import com.branerix.erpln.protocol.HttpSessionLayer;
import com.branerix.erpln.protocol.SSLStoreParameters;
import com.branerix.erpln.protocol.SessionLayer;
import com.branerix.erpln.protocol.SocketSessionLayer;
import com.branerix.erpln.util.LogUtils;

import java.io.PrintWriter;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

import org.apache.log4j.Logger;

/**
 * The "ManagedConnectionFactoryImpl" class generates "managed connection"
 * instances. A managed connection contains a connection to the back-end system
 * and is managed by the container, which is responsible for state management,
 * transaction management and security for the connection. A managed connection
 * is wrapped in a connection before it is returned to the client application.
 * Each managed connection contains a physical connection to the back-end
 * system.<br/>
 * <br/>
 * The physical connection is used to perform the actual actions asked by the
 * client application. The instance is a factory for physical connections.
 * 
 */
public class ManagedConnectionFactoryImpl implements ManagedConnectionFactory {

	private PrintWriter mLogWriter;
	private String mOutboundConnectionPoint;
	private PrincipalMap mPrincipalMap = null;
	private String mMapFile;
	private IExternalActivation m_externalActivation;
        /**
         * One instance is shared by every HTTP and DS session layer this factory creates.
         * setKeyStore and setTrustStore update it in place.
         */
        private final SSLStoreParameters m_storeParameters = new SSLStoreParameters();

        private static Logger LOG = Logger.getLogger(ManagedConnectionFactoryImpl.class);

	/**
	 * Without an external activation implementation, specs using external activation are rejected
	 * in createManagedConnection.
	 */
	public ManagedConnectionFactoryImpl() {
	}
        
        ManagedConnectionFactoryImpl(IExternalActivation activationImpl) {
            this();
            m_externalActivation = activationImpl;
        }

	/**
	 * Creates a connection factory instance without a connection manager, for
	 * use in a non-managed environment.
	 * 
	 * @return a connection factory instance.
	 */
	public Object createConnectionFactory() throws ResourceException {
		LOG.debug("createConnectionFactory()");
		// The map file is reread each time a connection factory is created, so a later setMapFile
		// takes effect only then.
		processMapFile();
		return new ConnectionFactoryImpl(this, null);
	}

	public Object createConnectionFactory(ConnectionManager iConnectionManager)
			throws ResourceException {
		// iConnectionManager must be non-null here; the no-argument variant is the one for
		// non-managed use.
		LOG.debug("createConnectionFactory((ConnectionManager)"
				+ iConnectionManager.toString() + ")");
		processMapFile();
		return new ConnectionFactoryImpl(this, iConnectionManager);
	}

	/**
	 * Creates a new physical connection to the back-end system. When a new
	 * connection is necessary, the container can call this method to create a
	 * physical connection. The managed connection instance should not contain
	 * any state from the client application, i.e. is should only be possible to
	 * create a physical connection from this method, and it should not depend
	 * on the caller. If the creation of a physical connection is successful, a
	 * managed connection instance is returned.
	 * 
	 * @param iSubject
	 *            The identity of the caller for the created connection.
	 * @param iConnectionRequestInfo
	 *            Supplied connection request information.
	 * @return An instance of a managed connection.
	 * @throws javax.resource.ResourceException
	 *             Indicates resource-related error conditions.
	 */
	public ManagedConnection createManagedConnection(Subject iSubject,
			ConnectionRequestInfo iConnectionRequestInfo)
			throws ResourceException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("createManagedConnection((Subject),"
					+ "(ConnectionRequestInfo))");
		}
		// use default connection-spec if none is specified
		if (iConnectionRequestInfo == null) {
			// Used when the container passes no request info. An empty string counts as no
			// default.
			if ((mOutboundConnectionPoint == null)
					|| (mOutboundConnectionPoint.length() <= 0)) {
				throw new ResourceException(
						"No default connectionPoint available");
			}
			iConnectionRequestInfo = new ConnectionSpecImpl(
					mOutboundConnectionPoint);
		}
		// Check if connection request info is of right type
		if (iConnectionRequestInfo instanceof ActivationSpecImpl) {
                        return createInboundConnection((ActivationSpecImpl) iConnectionRequestInfo);
		}

		if (!(iConnectionRequestInfo instanceof ConnectionSpecImpl)) {
			throw new ResourceException(
					"ConnectionRequestInfo not of type ConnectionSpecImpl");
		}
		
		ConnectionSpecImpl connectionRequestInfo = (ConnectionSpecImpl) iConnectionRequestInfo;
		int connectionMethod = connectionRequestInfo.getConnectionMethod();
		
		// check if we have to do external activation
		if(connectionMethod == 5){
                    
			String activationType = connectionRequestInfo.getActivationType();
                        LOG.info(LogUtils.logSanitize("External Activation detected, activation string = '" + activationType + "'"));
			if(m_externalActivation != null){
				String backendReference = m_externalActivation.startBackend(activationType);
                                LOG.info("Returned reference from External Activation = '" + backendReference + "'");
				// if we get here, then the external process is ready to accept connections,
				// thus we continue with a normal socket session

                                ConnectionSpecImpl returnedConnectionConfig = createConnectionConfig(backendReference);
				// The external process is always reached through a plain socket session, whatever
				// the session layer for other methods. This path obtains no PasswordCredential.
				SessionLayer session = new SocketSessionLayer();
				try {
					session.connect(returnedConnectionConfig);

					// Create new managed connection
                                        return new ManagedConnectionImpl(this,
							connectionRequestInfo, session);
				} catch (BaanConnectionException ex) {
					LOG.error("createManagedConnection --> exception", ex);
					throw new ResourceException(
							"createManagedConnection (External Activation) failed", ex);
				}
			}
			else{
                            LOG.error("Connection configured for external activation but no implementation provided" );
				throw new ResourceException(
				"Connection configured for external activation but no implementation provided");
			}
		}
		
		// Obtain PasswordCredential from Subject or ConnectionRequestInfo
		PasswordCredential pc = getPasswordCredential(iSubject,
				connectionRequestInfo);

		// Open connection
		try {

			ConnectionSpecImpl config = createConnectionConfig(connectionRequestInfo, pc);
			SessionLayer session = getSessionLayer(connectionMethod);

			session.connect(config);

			// Create new managed connection
			return new ManagedConnectionImpl(this, config,
					session);
		} catch (BaanConnectionException ex) {
			LOG.error("createManagedConnection --> exception["
					+ ex.toString() + "]", ex);
			// The log writer is optional; it stays null until setLogWriter is called.
			if (mLogWriter != null) {
				mLogWriter.println(ex);
			}
			throw new ResourceException("createManagedConnection failed", ex);
		}
	}

        private ManagedConnection createInboundConnection (ActivationSpecImpl iActivationSpec)
                throws ResourceException {
            SessionLayer session = new SocketSessionLayer();
            ManagedConnectionImpl connection = null;

            try {
                // Connect first, so that a failed connect leaves no managed connection behind.
                session.connect(iActivationSpec);
            } catch (BaanConnectionException ex) {
                LOG.info(LogUtils.logSanitize("createInboundConnection --> exception["
                        + ex.toString() + "]"));
                if (mLogWriter != null) {
                    mLogWriter.println(ex);
                }
                throw new ResourceException("createManagedConnection failed",ex);
            }

            // The stored spec carries only the port and the "socketin" activation type. It has no
            // user or password, and it is the spec that matching later compares.
            ConnectionSpecImpl spec = new ConnectionSpecImpl();
            spec.setPort(iActivationSpec.getPort());
            spec.setActivationType("socketin");

            connection = new ManagedConnectionImpl(this, spec, session);
            connection.setActivationSpec(iActivationSpec);

            return connection;
        }

	/**
	 * Returns an existing connection or null There is no guarantee that you
	 * will get the same connection object that a previous user had, nor is
	 * there any guarantee that you will get one at all. Thus, each client must
	 * not assume that it will actually get a connection. In order to not break
	 * anything, always check the return value for null.
	 * 
	 * @param iConnections
	 *            Set of ManagedConnection objects.
	 * @param iSubject
	 *            The identity of the caller for the created connection.
	 * @param iConnectionRequestInfo
	 *            Supplied connection request information.
	 * @return Matched existing managed connection instance.
	 * @throws javax.resource.ResourceException
	 *             Indicates resource-related error conditions.
	 */
	public ManagedConnection matchManagedConnections(Set iConnections,
			Subject iSubject, ConnectionRequestInfo iConnectionRequestInfo)
			throws ResourceException {
		ConnectionSpecImpl connectionSpec;
		if (iConnectionRequestInfo == null) {
			// Same default as createManagedConnection, so both build the same spec when no request
			// info is given.
			if ((mOutboundConnectionPoint == null)
					|| (mOutboundConnectionPoint.length() <= 0)) {
				throw new ResourceException(
						"No default connectionpoint available");
			}
			connectionSpec = new ConnectionSpecImpl(mOutboundConnectionPoint);
		} else {
			if (!(iConnectionRequestInfo instanceof ConnectionSpecImpl)) {
				throw new ResourceException(
						"ConnectionRequestInfo not of type ConnectionSpecImpl");
			}
			connectionSpec = (ConnectionSpecImpl) iConnectionRequestInfo;
		}
		Iterator it = iConnections.iterator();
		return matchManagedConnections(it, iSubject, connectionSpec);
	}

	public ManagedConnection matchManagedConnections(Iterator iConnections,
			Subject iSubject, ConnectionSpecImpl iConnectionSpec)
			throws ResourceException {
		if (LOG.isDebugEnabled()) {
                    String message = "matchManagedConnections((Set)" + iConnections.toString()
                                    + ", (Subject)"
                                    + ((iSubject == null) ? "null" : iSubject.toString())
                                    + ", (ConnectionRequestInfo)"
                                    + iConnectionSpec.toString() + ")";
                    LOG.debug(LogUtils.logSanitize(message));
		}

		// Extract the PasswordCredential from Subject or ConnectionRequestInfo
		PasswordCredential pc = getPasswordCredential(iSubject,
				iConnectionSpec);

		// Construct a connection config that contains ERP user name
		ConnectionSpecImpl config = createConnectionConfig(iConnectionSpec, pc);

		// Try to find a matching ManagedConnection
		while (iConnections.hasNext()) {
			Object obj = iConnections.next();
			// Entries of any other type in the container's set are skipped, not rejected.
			if (obj instanceof ManagedConnectionImpl) {
				ManagedConnectionImpl managedConnection = (ManagedConnectionImpl) obj;
				ManagedConnectionFactory managedConnectionFactory = managedConnection
						.getManagedConnectionFactory();
				// config holds the mapped ERP user and password, so a pooled connection is reused
				// only if its stored spec is equal to it. Connections of another factory instance,
				// and invalid ones, are never returned.
				if (config.equals(managedConnection.getConnectionSpec())
						&& managedConnectionFactory.equals(this)
						&& managedConnection.isValid()) {
					LOG.debug(LogUtils.logSanitize("Re-using idle connection of ERP user: "
								+ config.getUser()));
					return managedConnection;
				}
			}
		}

		// No matching ManagedConnection found
		return null;
	}

	public PrintWriter getLogWriter() throws ResourceException {
		LOG.debug("getLogWriter()");
		return mLogWriter;
	}

	/**
	 * Set the log writer for this factory.
	 * 
	 * @param iLogWriter
	 *            The log writer.
	 * @throws javax.resource.ResourceException
	 *             Indicates resource-related error conditions.
	 */
	public void setLogWriter(PrintWriter iLogWriter) throws ResourceException {
		// iLogWriter must be non-null, because toString is called whether or not debug logging is
		// on.
		LOG.debug(LogUtils.logSanitize("setLogWriter((PrintWriter)" + iLogWriter.toString()
			+ ")"));
		mLogWriter = iLogWriter;
	}

	/**
	 * Get the PasswordCredential from either a Subject or a
	 * ConnectionRequestInfo.
	 * 
	 * @param subject
	 *            Authenticated Subject for this connection.
	 * @param info
	 *            Supplied connection request information.
	 * @return The PasswordCreditial to be used when making a new connection.
	 * @throws javax.resource.ResourceException
	 *             Indicates resource-related error conditions.
	 */
	private PasswordCredential getPasswordCredential(final Subject subject,
			ConnectionSpecImpl info) throws ResourceException {
		PasswordCredential pc = null;
		// Without a Subject the user and password come from the spec, which then needs a non-null
		// password. With a Subject the spec's user is ignored.
		if (subject == null) {
			if (info == null) {
				LOG.warn("No Subject and no ConnectionRequestInfo supplied");
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Using ConnectionRequestInfo to create "
							+ "PasswordCredential instance");
				}
				pc = new PasswordCredential(info.getUser(), info.getPassword()
						.toCharArray());
				pc.setManagedConnectionFactory(this);
			}
		} else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Using Subject to create PasswordCredential instance");
                    }
                    // Reading a Subject's private credentials can require a permission under a
                    // security manager, so it runs as a privileged action.
                    pc = (PasswordCredential) AccessController
                            .doPrivileged(new PrivilegedAction<Object>() {
                        public Object run() {
                            final Set<PasswordCredential> creds = subject
                                    .getPrivateCredentials(PasswordCredential.class);
                            for (Iterator<PasswordCredential> iter = creds.iterator(); iter.hasNext();) {
                                final PasswordCredential credential = iter.next();
                                // Only a credential bound to this factory instance is accepted,
                                // and the first such one found wins.
                                if (credential.getManagedConnectionFactory().equals(
                                        ManagedConnectionFactoryImpl.this)) {
                                    if (LOG.isDebugEnabled()) {
                                        LOG.debug(LogUtils.logSanitize("Found matching PasswordCredential for user:"
                                                + credential.getUserName()));

                                    }
                                    return credential;
                                }
                            }
                            LOG.info("No matching PasswordCreditial found");
                            return null;
                        }
                    });
                }
		// Every path that found no credential ends here, so callers never get null back.
		if (pc == null) {
			throw new javax.resource.spi.SecurityException("No PasswordCredential found");
		}
		return pc;
	}

    public ConnectionSpecImpl createConnectionConfig(String backendReference) throws javax.resource.ResourceException {
        ConnectionSpecImpl config = new ConnectionSpecImpl();

        if ((backendReference == null) || !backendReference.startsWith("tcp://")){
            throw new ResourceException("Invalid backend reference: " + backendReference);
        }

        // The last colon is used, so only the text after it is taken as the port and any earlier
        // colons stay in the host name.
        int lastColon = backendReference.lastIndexOf(":");
        // a reference without a port has no colon after the "tcp://" prefix
        if (lastColon < 6) {
            throw new ResourceException("Invalid backend reference: " + backendReference);
        }
        String portNumber = backendReference.substring(lastColon + 1);
        String hostName = backendReference.substring(6, lastColon);
        int port;
        try{
            // Failure to parse the port is reported as a ResourceException naming the whole
            // reference. The value is not range-checked here.
            port = Integer.parseInt(portNumber);
        }
        catch (NumberFormatException e){
            throw new ResourceException("Invalid port number in backend reference: " + backendReference);
        }
        config.setBackend(hostName);
        config.setPort(port);
        return config;
    }

    /**
     * Construct a new connection config that adds the Baan user and password
     * (Either as given by PasswordCredential or derived from the map file)
     * 
     * @param iConnectionRequestInfo
     *            Original connection-request object.
     * @param iCredential
     *            The ERP PasswordCredential object to use.
     * @return A connection-request object holding the complete connection
     *         information including username and password.
     * @throws javax.resource.ResourceException
     *             Indicates resource-related error conditions.
     */
    public ConnectionSpecImpl createConnectionConfig(
            ConnectionSpecImpl iConnectionRequestInfo,
            PasswordCredential iCredential) throws ResourceException {

        // Clone ConnectionSpec
        ConnectionSpecImpl config = (ConnectionSpecImpl) iConnectionRequestInfo.clone();
        String erpUser = iCredential.getUserName();
        String erpPassword = new String(iCredential.getPassword());
        // locate password if we have a mapfile
        if (mPrincipalMap != null) {
            // The map is looked up by backend and incoming user name. Without an entry, the
            // credential's own user and password are sent unchanged.
            PrincipalMapEntry entry = mPrincipalMap.getEntry(config.getBackend(), 
                    iCredential.getUserName());
            if (entry != null) {
                // map the pricipal
                erpUser = entry.getUser();
                erpPassword = entry.getPassword();
                if (LOG.isDebugEnabled()) {
                    LOG.debug(LogUtils.logSanitize("Map user: " + iCredential.getUserName()
                                    + " on ERP user: " + erpUser));
                }
            }
        }
        config.setUser(erpUser);
        config.setPassword(erpPassword);
        return config;
    }

	/**
	 * Get the outbound connectionPoint that this factory uses by default.
	 * 
	 * @return Name of default connectionPoint.
	 */
	public String getOutboundConnectionPoint() {
		return mOutboundConnectionPoint;
	}

	/**
	 * Set the outbound connectionPoint that this factory shall use by default.
	 * 
	 * @param iOutboundConnectionPoint
	 *            Name of default connection point.
	 */
	public void setOutboundConnectionPoint(String iOutboundConnectionPoint) {
		LOG.debug(LogUtils.logSanitize("setOutboundConnectionPoint(String "
			+ iOutboundConnectionPoint + ")"));
		mOutboundConnectionPoint = iOutboundConnectionPoint;
	}

	/**
	 * Sets the mapfile for the connection factory
	 * 
	 * @param iMapFile
	 *            Name of mapfile
	 */
	public void setMapFile(String iMapFile) {
		LOG.debug("setMapFile(" + iMapFile + ")");
		mMapFile = iMapFile;
	}

	/**
	 * Returns the name of the mapfile
	 * 
	 * @return name of map file
	 */
	public String getMapFile() {
		LOG.debug("getMapFile()");
		return mMapFile;
	}

	/**
	 * Instantiate a new PrincipalMap based on the current setting of the
	 * "mapFile" parameter.
	 */
	private void processMapFile() {
		if (LOG.isDebugEnabled()){
			LOG.debug("processMapFile(), mapFile: " + 
                                ((mMapFile == null) ? "null" : mMapFile));
                }
		// A null or empty map file name leaves any earlier principal map in place.
		if (mMapFile != null && mMapFile.length() > 0) {
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    // The name is resolved as a class-path resource through the thread's context
                    // class loader, not as a file path.
                    URL url = loader.getResource(mMapFile);
                    if (url == null) {
                        LOG.info(LogUtils.logSanitize("mapFile not found: " + mMapFile));
                        // A missing resource also leaves an earlier map in place. Only a failed
                        // init clears it.
                        return;
                    }
                    mPrincipalMap = new PrincipalMap(url);
                    if (!mPrincipalMap.init()) {                            
                        LOG.info(LogUtils.logSanitize("Failed to generate principal map from file: "
                                + mMapFile));
                        // With no map, createConnectionConfig falls back to the credential's own
                        // user and password.
                        mPrincipalMap = null;
                    }
                }
        }
        
        /**
         * Setter for the path to the keystore to use for ssl, as well as its
         * password.
         * 
         * This is a convenience method for when connecting to an ssl'd Baan
         * web service.
         * 
         * @param iPath path to the keystore
         * @param iPassword password of the keystore
         */
        public void setKeyStore(String iPath, String iPassword) {
            m_storeParameters.setKeyStore(iPath);
            m_storeParameters.setKeyStorePassword(iPassword);
        }

        /**
         * Setter for the path to the truststore to use for ssl, as well as its
         * password.
         * 
         * This is a convenience method for when connecting to an ssl'd Baan
         * web service.
         * 
         * @param iPath path to the truststore
         * @param iPassword password of the truststore
         */
        public void setTrustStore(String iPath, String iPassword) {
            m_storeParameters.setTrustStore(iPath);
            m_storeParameters.setTrustStorePassword(iPassword);
        }

        /**
        * Attempt to authenticate at the baan backend as specified by the provided
        * connection spec
        * @param iConnectionSpec
        * @throws javax.resource.ResourceException if the provided Authentication fails
        */
       public void authenticate(ConnectionRequestInfo iConnectionSpec)
                               throws ResourceException{

            // Check if connection request info is of right type

            if (!(iConnectionSpec instanceof ConnectionSpecImpl)) {
                throw new ResourceException(
                                "iConnectionSpec not of type ConnectionSpecImpl");
            }

            ConnectionSpecImpl connectionRequestInfo = 
                    (ConnectionSpecImpl) iConnectionSpec;
            int connectionMethod = connectionRequestInfo.getConnectionMethod();

            // Obtain PasswordCredential from ConnectionRequestInfo

            PasswordCredential pc = getPasswordCredential(null, connectionRequestInfo);

            try {

                ConnectionSpecImpl config = createConnectionConfig(connectionRequestInfo,
                                pc);

                SessionLayer session = getSessionLayer(connectionMethod);

                // The session is used only to check the credentials and is closed right after. No
                // managed connection results.
                session.validate(config);
                session.close();

            } catch (BaanConnectionException ex) {
                LOG.error("authenticate --> exception["
                                + ex.toString() + "]", ex);
                if (mLogWriter != null) {
                        mLogWriter.println(ex);
                }
                throw new ResourceException("authenticate failed", ex);
            }
    }

    /**
     * Internal method used to determine which SessionLayer implementation
     * is appropriate for the given connection method.
     * @param connectionMethod the connection method of the connection spec
     * @return the session layer for that connection method
     */
    private SessionLayer getSessionLayer(int connectionMethod) {
        SessionLayer session;
        // Methods 3, 7 and 9 use a socket session, and 10 and 11 use HTTP. Any other value falls
        // to the DS session layer.
        switch (connectionMethod) {
                case 3:
                case 7:
                case 9:
                        session = new SocketSessionLayer();
                        break;
                case 10:
                case 11:
                        session = new HttpSessionLayer(m_storeParameters);
                        break;
                default:
                        session = new DsSessionLayer(m_storeParameters);
                        break;
        }
        return session;
    }
}
