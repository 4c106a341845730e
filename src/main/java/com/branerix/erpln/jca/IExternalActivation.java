package com.branerix.erpln.jca;

import javax.resource.ResourceException;

/**
 * Implemented by the caller for connection points whose activation type starts with "EA:".
 */
public interface IExternalActivation {

	/**
	 * Starts a backend that accepts a socket connection.
	 *
	 * @param iActivationType the activation type, "EA:" included
	 * @return where the backend listens, as tcp://host:port
	 * @throws ResourceException when the backend could not be started
	 */
	String startBackend(String iActivationType) throws ResourceException;
}
