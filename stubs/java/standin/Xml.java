/*
 * STAND-IN, not product code: XML helpers of the stand-in backend.
 */
package standin;

import com.branerix.erpln.util.DomSerializer;
import com.branerix.erpln.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

final class Xml
{
    private Xml()
    {
    }

    static Document newDocument()
    {
        return XmlUtil.newDocument();
    }

    /**
     * @throws IOException when the data is not well-formed XML
     */
    static Document parse(byte[] a_data) throws IOException
    {
        try
        {
            return builder().parse(new ByteArrayInputStream(a_data == null ? new byte[0] : a_data));
        }
        catch (org.xml.sax.SAXException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * UTF-8, no declaration and no indentation: the adapter reads some replies by position.
     */
    static byte[] bytes(Node a_node)
    {
        try
        {
            return new DomSerializer(a_node).getBytes();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An error document with one message element a line.
     */
    static byte[] error(String... a_lines)
    {
        Document doc = newDocument();
        Element error = doc.createElement("error");
        doc.appendChild(error);
        for (String line : a_lines)
        {
            child(error, "message", line);
        }
        return bytes(doc);
    }

    static Element child(Element a_parent, String a_name, String a_text)
    {
        return XmlUtil.createChildElementWithText(a_parent, a_name, a_text);
    }

    /**
     * The first child element with the name, or null.
     */
    static Element first(Element a_parent, String a_name)
    {
        for (Node node = a_parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element && node.getNodeName().equals(a_name))
            {
                return (Element) node;
            }
        }
        return null;
    }

    private static DocumentBuilder builder()
    {
        DocumentBuilder builder = XmlUtil.newDocumentBuilder();
        // errors are thrown, not printed
        builder.setErrorHandler(new DefaultHandler()
        {
            @Override
            public void fatalError(SAXParseException e) throws SAXParseException
            {
                throw e;
            }
        });
        return builder;
    }
}
