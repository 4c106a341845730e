package com.branerix.erpln.protocol;

import java.util.Hashtable;

/**
 * A message to or from the backend: a message type (24 is a response), a family (1 connection and
 * files, 2 BDE manager, 3 publication) and attributes keyed by their attribute type.
 */
public class DsMessage
{
    private int m_type;
    private int m_family;
    private final Hashtable<Integer, DsAttribute> m_attributes = new Hashtable<Integer, DsAttribute>();

    public int getType()
    {
        return m_type;
    }

    public void setType(int a_type)
    {
        m_type = a_type;
    }

    public int getFamily()
    {
        return m_family;
    }

    public void setFamily(int a_family)
    {
        m_family = a_family;
    }

    /**
     * A second attribute of the same type replaces the first.
     */
    public void addAttribute(DsAttribute a_attribute)
    {
        m_attributes.put(Integer.valueOf(a_attribute.getType()), a_attribute);
    }

    public DsAttribute getAttribute(int a_type)
    {
        return m_attributes.get(Integer.valueOf(a_type));
    }

    /**
     * The live table; readers remove what they have handled.
     */
    public Hashtable<Integer, DsAttribute> getAttributes()
    {
        return m_attributes;
    }

    @Override
    public String toString()
    {
        return "DsMessage type=" + m_type + " family=" + m_family + " " + m_attributes.values();
    }
}
