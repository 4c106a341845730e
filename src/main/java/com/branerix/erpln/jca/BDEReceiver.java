package com.branerix.erpln.jca;

import com.branerix.erpln.util.LogUtils;

import java.util.Iterator;

import javax.resource.ResourceException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;

import org.apache.log4j.Logger;

/**
 * 
 * The BDEReceiver object listens for BDE messages and
 * dispatches them to registered <i> MessageEndPoints </i>
 *
 */
public class BDEReceiver extends MessageReceiver implements BDEConsumer {


	private static Logger LOG = Logger.getLogger (BDEReceiver.class);



	/**
	 * Constructor.
	 * 
	 * @param iConnSpec   ConnectionSpec that can be used for the connection to BaaN
	 */
	BDEReceiver (ConnectionSpecImpl iConnSpec) {

		super (iConnSpec);
	}


	
	/**
	 * Activate the BDE message receiver and 
	 * set itself as BDEConsumer in the <i>Connection</i> object.
	 * 
	 * @see  MessageReceiver#init
	 */
	@Override
	protected void init () throws ResourceException {

		super.init ();
		// Registration happens only after the base initialisation has run, so this receiver gets
		// BDE messages only once it is fully set up.
		mConnection.activateListener (this);
	}


	
	/**
	 * BDEConsumer method.
	 * ( see also <i> Connection.activateListener ()</i> )
	 */
	public int onBDEMessage (byte[] bdeMessage) {

		int retVal = -1;

		if (LOG.isInfoEnabled()) {
			LOG.info("onBDEMessage()");
		}

		// Each registered factory gets a new endpoint per message, released once it has answered.
		// The value returned is the last factory's result, so a later success hides an earlier -1.
		// With no factories, -1 is returned.
		for (Iterator<MessageEndpointFactory> it = mEndpointFactories.iterator (); it.hasNext ();) {
			MessageEndpointFactory factory = it.next ();
			try {
				
				MessageEndpoint endpoint = factory.createEndpoint (null);
				try {
					retVal = ((BDEConsumer) endpoint).onBDEMessage (bdeMessage);
				} finally {
					endpoint.release ();
				}
				
			} catch (javax.resource.spi.UnavailableException e) {
				// A factory that cannot create an endpoint yields -1, but the loop still goes on
				// to the remaining factories.
				retVal = -1;
				LOG.error (LogUtils.logSanitize ("Failed creating endpoint:"+e.toString()), e);
			}
		}

		return retVal;
	}
}
