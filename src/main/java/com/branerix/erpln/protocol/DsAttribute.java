/*
 * Holds one typed attribute value. Each setValue overload records the value together with the data
 * type code for its Java type through set, so the two always agree. The getters cast without
 * checking, so a caller must know the data type. getValueInt accepts both int and short values
 * because it goes through Number.
 */
package com.branerix.erpln.protocol;

import java.util.Arrays;

/**
 * One attribute of a DsMessage: an id (the attribute type, e.g. 52 return value, 215 data), the
 * data type of its value and the value. Data types: 1 int, 3 string, 4 bytes, 5 short array,
 * 6 int array, 11 short.
 */
public class DsAttribute
{
    public static final int DT_INT = 1;
    public static final int DT_STRING = 3;
    public static final int DT_VOID = 4;
    public static final int DT_SHORT_ARRAY = 5;
    public static final int DT_INT_ARRAY = 6;
    public static final int DT_SHORT = 11;

    private final int m_type;
    /**
     * Stays zero until a setValue call, and zero is none of the data type codes.
     */
    private int m_dataType;
    private Object m_value;

    public DsAttribute(int a_type)
    {
        m_type = a_type;
    }

    public int getType()
    {
        return m_type;
    }

    public int getDataType()
    {
        return m_dataType;
    }

    public Object getValue()
    {
        return m_value;
    }

    public void setValue(int a_value)
    {
        set(DT_INT, Integer.valueOf(a_value));
    }

    public void setValue(short a_value)
    {
        set(DT_SHORT, Short.valueOf(a_value));
    }

    public void setValue(String a_value)
    {
        set(DT_STRING, a_value);
    }

    public void setValue(byte[] a_value)
    {
        set(DT_VOID, a_value);
    }

    public void setValue(short[] a_value)
    {
        set(DT_SHORT_ARRAY, a_value);
    }

    public void setValue(int[] a_value)
    {
        set(DT_INT_ARRAY, a_value);
    }

    private void set(int a_dataType, Object a_value)
    {
        m_dataType = a_dataType;
        m_value = a_value;
    }

    public int getValueInt()
    {
        // Throws ClassCastException for a string or an array, and NullPointerException before any
        // setValue.
        return ((Number) m_value).intValue();
    }

    public String getValueString()
    {
        return (String) m_value;
    }

    public byte[] getValueVoid()
    {
        return (byte[]) m_value;
    }

    @Override
    public String toString()
    {
        String value;
        // A byte array prints as its length, for example "215(4)=12 bytes", while short and int
        // arrays print their elements.
        if (m_value instanceof byte[])
        {
            value = ((byte[]) m_value).length + " bytes";
        }
        else if (m_value instanceof short[])
        {
            value = Arrays.toString((short[]) m_value);
        }
        else if (m_value instanceof int[])
        {
            value = Arrays.toString((int[]) m_value);
        }
        else
        {
            // Covers Integer, Short, String and an unset value, which prints as null.
            value = String.valueOf(m_value);
        }
        return m_type + "(" + m_dataType + ")=" + value;
    }
}
