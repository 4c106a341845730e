package com.branerix.erpln.jca;

/**
 * Receives BDE events published by the backend. A message endpoint implements it for inbound
 * events; the return value goes back to the publisher in the acknowledgement.
 */
public interface BDEConsumer {

	int onBDEMessage(byte[] iBdeMessage);
}
