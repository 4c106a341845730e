package com.branerix.erpln.util;

/**
 * Small string helpers used when building requests and log lines.
 */
public final class StringUtils
{
    private StringUtils()
    {
    }

    public static boolean isEmpty(String iValue)
    {
        return iValue == null || iValue.length() == 0;
    }

    public static boolean isNotEmpty(String iValue)
    {
        return !isEmpty(iValue);
    }

    /**
     * Appends ", NAME='value'" to the buffer when the value is not empty.
     */
    public static void addToBuf(StringBuffer iBuffer, String iName, String iValue)
    {
        if (isNotEmpty(iValue))
        {
            iBuffer.append(", ").append(iName).append("='").append(iValue).append("'");
        }
    }
}
