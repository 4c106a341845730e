/*
 * Subclass of BaanDLLCallException, so code that catches DLL call failures also catches query
 * failures. Each constructor passes its arguments to the matching parent constructor, which sets
 * the connection-error flag.
 */
package com.branerix.erpln.jca.sqlclient;

import com.branerix.erpln.jca.dllclient.BaanDLLCallException;

import java.util.List;

/**
 * A failed BaanSQL query or query through a DLL.
 */
public class BaanSQLQueryException extends BaanDLLCallException {

	private static final long serialVersionUID = 1L;

	public BaanSQLQueryException(String message) {
		super(message);
	}

	public BaanSQLQueryException(String message, Throwable cause, boolean connectionError) {
		super(message, cause, connectionError);
	}

	public BaanSQLQueryException(List<String> errorLines) {
		super(errorLines);
	}
}
