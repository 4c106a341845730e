package com.branerix.erpln.jca;

/**
 * Implemented by the caller of an http_oauth2 connection: hands in the bearer token, which is
 * asked for again with every request.
 */
public interface OAuth2Callback {

	String getBearerToken();
}
