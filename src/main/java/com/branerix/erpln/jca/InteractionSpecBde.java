/*
 * Serializable holder for the BDE name and method. Both start null and the caller sets them before
 * execute, for example tccom.customer and show.
 */
package com.branerix.erpln.jca;

import javax.resource.cci.InteractionSpec;

/**
 * Names the BDE and its method that an interaction dispatches.
 */
public class InteractionSpecBde implements InteractionSpec {

	private static final long serialVersionUID = 1L;

	private String mBdeName;
	private String mBdeMethod;

	public String getBdeName() {
		return mBdeName;
	}

	public void setBdeName(String iBdeName) {
		mBdeName = iBdeName;
	}

	public String getBdeMethod() {
		return mBdeMethod;
	}

	public void setBdeMethod(String iBdeMethod) {
		mBdeMethod = iBdeMethod;
	}
}
