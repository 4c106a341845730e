/*
 * Returns fixed values that describe the adapter to a CCI caller. The supports flags agree with
 * InteractionImpl, whose execute with an output record throws NotSupportedException.
 */
package com.branerix.erpln.jca;

import javax.resource.cci.ResourceAdapterMetaData;

/**
 * Describes this resource adapter to a CCI caller.
 */
public class ResourceAdapterMetaDataImpl implements ResourceAdapterMetaData {

	public String getAdapterVersion() {
		return "1.0";
	}

	public String getAdapterVendorName() {
		return "Branerix";
	}

	public String getAdapterName() {
		return "ERP LN resource adapter";
	}

	public String getAdapterShortDescription() {
		return "Connects to an ERP LN backend over a socket, a DS login or HTTP";
	}

	public String getSpecVersion() {
		return "1.7";
	}

	/**
	 * Lists the full class name, so a caller can compare it to InteractionSpecBde.class.getName().
	 */
	public String[] getInteractionSpecsSupported() {
		return new String[] {InteractionSpecBde.class.getName()};
	}

	public boolean supportsExecuteWithInputAndOutputRecord() {
		return false;
	}

	public boolean supportsExecuteWithInputRecordOnly() {
		return true;
	}

	public boolean supportsLocalTransactionDemarcation() {
		return true;
	}
}
