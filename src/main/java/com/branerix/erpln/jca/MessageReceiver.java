/*
 * Keeps a list of endpoint factories and at most one managed connection. Adding a factory while no
 * connection exists builds one through init, and removing the last factory destroys it through
 * stop.
 */
package com.branerix.erpln.jca;

import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.endpoint.MessageEndpointFactory;

import org.apache.log4j.Logger;

/**
 * Receive events from Baan/gateway and activate corresponding EndPoints 
 */
public abstract class MessageReceiver {

    Vector<MessageEndpointFactory> mEndpointFactories;
    ConnectionSpecImpl mConnSpec;
    ManagedConnectionImpl mConnection; // Keep a reference on an open connection instance

    /** Logging instance based on Log4J (Apache software)*/
    private static Logger LOG = Logger.getLogger(MessageReceiver.class);


    MessageReceiver(ConnectionSpecImpl connSpec) {
        mConnSpec = connSpec;
        // The activation type goes on the shared spec before init hands that same spec to the
        // factory as the request info.
        mConnSpec.setActivationType("socketin");

        mEndpointFactories = new Vector<MessageEndpointFactory>();
    }


    public void addFactory(MessageEndpointFactory factory) {
        mEndpointFactories.add(factory);

        // A failed init is only logged; the factory stays listed, so the next addFactory call
        // tries again.
        if (mConnection == null) {
            try {
                init();
            } catch(ResourceException ex) {
                LOG.info("Starting listener failed: " + ex.toString());
            }
        }
    }


    public void removeFactory(MessageEndpointFactory factory) {
        mEndpointFactories.remove(factory);

        // This also runs when the factory was never listed, and stop does nothing without a
        // connection.
        if (mEndpointFactories.isEmpty()) {
            this.stop();
        }
    }


    public void stop() {
        if (mConnection != null) {
            try {
                mConnection.destroy();
            } catch(ResourceException ex) {
                LOG.info("Closing connection failed");
            }

            // Cleared even when destroy failed, so a later addFactory builds a fresh connection.
            mConnection = null;
        }
    }


    protected void init() throws ResourceException {
        ManagedConnectionFactory factory = new ManagedConnectionFactoryImpl();
        mConnection = (ManagedConnectionImpl)factory.createManagedConnection(null, mConnSpec);
    }

}
