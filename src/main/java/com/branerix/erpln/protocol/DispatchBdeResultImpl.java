/*
 * Immutable pair of a return value and response bytes. The array is stored by reference, so later
 * changes to it show through getResponse.
 */
package com.branerix.erpln.protocol;

public class DispatchBdeResultImpl implements DispatchBdeResult
{
    private final int m_returnValue;
    private final byte[] m_response;

    public DispatchBdeResultImpl(int a_returnValue, byte[] a_response)
    {
        m_returnValue = a_returnValue;
        m_response = a_response;
    }

    public int getReturnValue()
    {
        return m_returnValue;
    }

    public byte[] getResponse()
    {
        return m_response;
    }
}
