package com.branerix.erpln.protocol;

/**
 * What the backend reports about itself when the protocol is initialized.
 */
public interface EISMetaData
{
    String getEISUserName();

    String getEISProductName();

    String getEISProductVersion();

    int getEISprotocolVersion();
}
