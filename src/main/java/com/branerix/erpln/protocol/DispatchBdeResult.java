package com.branerix.erpln.protocol;

/**
 * The reply to a BDE dispatch.
 */
public interface DispatchBdeResult
{
    /**
     * 0 when the BDE succeeded.
     */
    int getReturnValue();

    byte[] getResponse();
}
