package com.branerix.erpln.jca;

import com.branerix.erpln.util.ConnectionPointsManager;

import java.io.Serializable;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

import org.apache.log4j.Logger;

/**
 * CCI connection factory. Every connection is obtained through the connection manager; when none
 * is supplied, this factory builds and owns its own ConnectionManagerImpl pool.
 */
public class ConnectionFactoryImpl
	implements ConnectionFactory, Serializable, Referenceable {
    private ManagedConnectionFactory  mManagedConnectionFactory;
    private ConnectionManager         mConnectionManager;
    private Reference                 mReference;

    private static Logger             LOG                   = Logger.getLogger(ConnectionFactoryImpl.class);

    private ConnectionPointsManager   mConnPointsManager;

    /** Default constructor, uses a new managed connection factory */
    public ConnectionFactoryImpl() {
    	this(new ManagedConnectionFactoryImpl(), null);
    }

    public void destroy(){
    	 // Only a pool this factory can tear down is destroyed. With an externally supplied
    	 // manager, neither the manager nor the connection points are cleaned up.
    	 if(mConnectionManager instanceof ConnectionManagerImpl) {
			 ((ConnectionManagerImpl)mConnectionManager).destroy();
			 mConnPointsManager.cleanup();
    	 }
    }
    
    /**
     * 
     * @param managedConnectionFactory reference to managed connection factory instance
     * @param connectionManager        reference to connection manager instance
     */
    public ConnectionFactoryImpl(ManagedConnectionFactory managedConnectionFactory,
			                       ConnectionManager connectionManager) {
        LOG.info("ConnectionFactoryImpl(ManagedConnectionFactory, ConnectionManager)");
        mConnPointsManager = new ConnectionPointsManager();
        mManagedConnectionFactory = managedConnectionFactory;

        // A null manager means this factory keeps its own pool of managed connections.
        if (connectionManager == null)
            mConnectionManager = new ConnectionManagerImpl();
        else
            mConnectionManager = connectionManager;
    }

	/** Constructor using a managed connection factory bound to an external activation */
    public ConnectionFactoryImpl(IExternalActivation external) {
		this(new ManagedConnectionFactoryImpl(external), null);
    }

    /** Create a connection with the requested connection specification */
    public Connection getConnection(ConnectionSpec properties)
        throws ResourceException {
        LOG.info("getConnection((ConnectionSpec)");

        // make sure its the right spec
        if (!(properties instanceof ConnectionRequestInfo))
            throw new ResourceException("Wrong type of iConnectionSpec");

        // Only ConnectionSpecImpl receives the points manager. Other ConnectionRequestInfo specs
        // pass through unchanged. load() runs on every request.
        if (properties instanceof ConnectionSpecImpl){
        	mConnPointsManager.load(); //Load the points definitions if needed
        	((ConnectionSpecImpl)properties).setConnectionPointsManager(mConnPointsManager);
        }
        
        return (Connection) mConnectionManager.allocateConnection(mManagedConnectionFactory,
                                                                  (ConnectionRequestInfo) properties);
    }

	/** Create a connection without connection request info */
    public Connection getConnection() throws ResourceException {
        LOG.info("getConnection()");

        // With ConnectionManagerImpl, null request info skips idle matching and sharing, so every
        // call creates a new managed connection.
        return (Connection) mConnectionManager.allocateConnection(
                                                                                 mManagedConnectionFactory, null);
    }

	/** JCA - Get the meta data */
    public ResourceAdapterMetaData getMetaData()
        throws ResourceException {
        LOG.info("ConnectionFactoryImpl::getMetaData()");

        return new ResourceAdapterMetaDataImpl();
    }

    /** Not implemented - cci optional */
    public RecordFactory getRecordFactory() throws ResourceException {
        LOG.info("getRecordFactory()");
        throw new ResourceException("ConnectionFactoryImpl.getRecordFactory() not implemented");
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Reference
    // ////////////////////////////////////////////////////////////////////////////////////////

    /** part of javax.resource.Referenceable */
    public void setReference(Reference in_reference) {
        // A null reference throws a NullPointerException here.
        LOG.debug("setReference((Reference)" + in_reference.toString() + ")");
        mReference = in_reference;
    }

    /** part of javax.naming.Referenceable */
    public Reference getReference() throws NamingException {
        LOG.debug("getReference()");
        // Returns null until setReference has been called.
        return mReference;
    }

    /**
     * Set the document path to the connection points file 
     * @param location the document path, example: c:/dir
     */
    public void setLocation(String location){
    	mConnPointsManager.setConnectionPointsLocation(location);
    }
    /**
     * 
     * @return a reference to the Connection Points File Manager
     */
    public ConnectionPointsManager getConnectionPointsManager(){
    	return mConnPointsManager;
    }
}
