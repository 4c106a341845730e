package com.branerix.erpln.jca;

import java.util.Hashtable;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

/**
 * The resource adapter a JCA container calls for inbound BDE events. Each activation spec (equal
 * specs count as one) gets one BDEReceiver, which listens on the spec's port and hands each event
 * to the endpoints of all factories activated on it.
 */
public class ResourceAdapterImpl implements ResourceAdapter {

	private final Hashtable<ActivationSpecImpl, BDEReceiver> mReceivers = new Hashtable<ActivationSpecImpl, BDEReceiver>();

	public void start(BootstrapContext iContext) {
	}

	public synchronized void stop() {
		for (BDEReceiver receiver : mReceivers.values()) {
			receiver.stop();
		}
		mReceivers.clear();
	}

	public synchronized void endpointActivation(MessageEndpointFactory iFactory, ActivationSpec iSpec)
			throws ResourceException {
		ActivationSpecImpl spec = (ActivationSpecImpl) iSpec;
		BDEReceiver receiver = mReceivers.get(spec);
		if (receiver == null) {
			receiver = new BDEReceiver(spec);
			mReceivers.put(spec, receiver);
		}
		// the receiver starts its listener with its first factory
		receiver.addFactory(iFactory);
	}

	public synchronized void endpointDeactivation(MessageEndpointFactory iFactory, ActivationSpec iSpec) {
		BDEReceiver receiver = mReceivers.get(iSpec);
		if (receiver != null) {
			// the receiver stops its listener when its last factory goes
			receiver.removeFactory(iFactory);
			if (receiver.mEndpointFactories.isEmpty()) {
				mReceivers.remove(iSpec);
			}
		}
	}

	/**
	 * Delivery is not transacted, so there are none.
	 */
	public XAResource[] getXAResources(ActivationSpec[] iSpecs) {
		return null;
	}
}
