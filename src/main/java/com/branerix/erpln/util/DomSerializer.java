/*
 * Turns a DOM node into UTF-8 bytes once, at construction, with a default JAXP transformer told to
 * omit the XML declaration. The result is then kept and handed out as bytes or as a decoded
 * string.
 */
package com.branerix.erpln.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Serializes a DOM node to UTF-8 bytes, without an XML declaration. The node is written once, in
 * the constructor.
 */
public class DomSerializer
{
    private final byte[] mBytes;

    public DomSerializer(Node iNode) throws IOException
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(iNode), new StreamResult(out));
            mBytes = out.toByteArray();
        }
        catch (TransformerException e)
        {
            // A transformer that cannot be configured or a failed transform surfaces as
            // IOException, with the original kept as cause.
            throw new IOException("Serializing XML failed: " + e.getMessage(), e);
        }
    }

    public byte[] getBytes()
    {
        // Returns the held array itself, so changing it also changes what toString decodes later.
        return mBytes;
    }

    @Override
    public String toString()
    {
        return new String(mBytes, StandardCharsets.UTF_8);
    }
}
