package com.branerix.erpln.jca;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;

/**
 * The activation spec of an inbound endpoint: the port on which the backend's publications are
 * received. It is a ConnectionSpecImpl too, so the managed connection factory opens a listening
 * connection for it.
 */
public class ActivationSpecImpl extends ConnectionSpecImpl implements ActivationSpec {

	private ResourceAdapter mResourceAdapter;

	public ActivationSpecImpl() {
		// set here, so equals and hashCode do not change when the receiver uses this spec
		setActivationType("socketin");
	}

	public void validate() throws InvalidPropertyException {
		if (getPort() <= 0) {
			throw new InvalidPropertyException("Invalid port: " + getPort());
		}
	}

	public ResourceAdapter getResourceAdapter() {
		return mResourceAdapter;
	}

	public void setResourceAdapter(ResourceAdapter iResourceAdapter) throws ResourceException {
		mResourceAdapter = iResourceAdapter;
	}
}
