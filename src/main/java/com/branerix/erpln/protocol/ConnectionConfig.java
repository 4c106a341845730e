/*
 * Read-only settings that a session layer queries. DsConnector.sendInitProtocol reads the user,
 * password, tenant and company from it, and getOAuth2Callback supplies the bearer token for
 * http_oauth2 connections.
 */
package com.branerix.erpln.protocol;

import com.branerix.erpln.jca.OAuth2Callback;

/**
 * The connection settings a session layer reads.
 */
public interface ConnectionConfig
{
    String getUser();

    String getPassword();

    String getTenant();

    String getBackend();

    int getPort();

    int getCompany();

    String getBSE();

    String getBshellName();

    String getCommand();

    String getDaemonOptions();

    String getClientLocationHost();

    String getClientLocationIP();

    String getClientLanguage();

    String getClientLocale();

    int getConnectionMethod();

    String getConnectionMethodString();

    String getApplication();

    OAuth2Callback getOAuth2Callback();
}
