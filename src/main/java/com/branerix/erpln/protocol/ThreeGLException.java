package com.branerix.erpln.protocol;

/**
 * A message from the backend that this side does not understand.
 */
public class ThreeGLException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ThreeGLException(String a_message)
    {
        super(a_message);
    }
}
