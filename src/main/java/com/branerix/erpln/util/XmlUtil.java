/*
 * Collects static DOM helpers: builders and SAX factories with external entity expansion switched
 * off, child and text creation under an existing element, element-only navigation, attribute
 * escaping, and lenient conversions between XML text and nodes. Parsing in convertStringToNode and
 * getPrettyXml goes through newDocumentBuilder, so it gets the same entity settings. The
 * conversion helpers swallow failures and return null or the raw text instead of throwing.
 */
package com.branerix.erpln.util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * DOM helpers shared by the request builders and the configuration readers.
 */
public final class XmlUtil
{
    /**
     * Standard SAX feature names; setting both to false keeps a parser from reading external
     * entities that a document refers to.
     */
    private static final String EXTERNAL_GENERAL = "http://xml.org/sax/features/external-general-entities";
    private static final String EXTERNAL_PARAMETER = "http://xml.org/sax/features/external-parameter-entities";

    private XmlUtil()
    {
    }

    /**
     * A new empty document; external entities are never expanded by the builders made here.
     */
    public static Document newDocument()
    {
        return newDocumentBuilder().newDocument();
    }

    public static DocumentBuilder newDocumentBuilder()
    {
        // A fresh factory per call keeps feature settings from leaking between callers; a parser
        // that rejects either feature causes IllegalStateException rather than a builder without
        // them.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try
        {
            factory.setFeature(EXTERNAL_GENERAL, false);
            factory.setFeature(EXTERNAL_PARAMETER, false);
            return factory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException("No XML document builder available", e);
        }
    }

    public static SAXParserFactory createSAXParserFactory()
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try
        {
            factory.setFeature(EXTERNAL_GENERAL, false);
            factory.setFeature(EXTERNAL_PARAMETER, false);
        }
        catch (Exception e)
        {
            // parser does not support these features
        }
        // Unlike newDocumentBuilder, a rejected feature is ignored here, and the factory comes
        // back with whatever settings were applied before the failure.
        return factory;
    }

    public static Element createChildElement(Element iParent, String iName)
    {
        Element child = iParent.getOwnerDocument().createElement(iName);
        iParent.appendChild(child);
        return child;
    }

    public static Element createChildElementWithText(Element iParent, String iName, String iText)
    {
        Element child = createChildElement(iParent, iName);
        appendText(child, iText);
        return child;
    }

    /**
     * Appends a deep copy of a node that may belong to another document.
     *
     * @return the appended copy
     */
    public static Node appendChild(Element iParent, Node iNode)
    {
        Node node = iNode;
        // A whole Document cannot be imported, so its root element is copied instead; importNode
        // with deep set copies the subtree into the parent's document and leaves the source
        // untouched.
        if (node instanceof Document)
        {
            node = ((Document) node).getDocumentElement();
        }
        return iParent.appendChild(iParent.getOwnerDocument().importNode(node, true));
    }

    public static void appendText(Element iElement, String iText)
    {
        // Null text adds nothing; empty text still adds an empty text node.
        if (iText != null)
        {
            iElement.appendChild(iElement.getOwnerDocument().createTextNode(iText));
        }
    }

    public static Element getFirstChildElement(Element iParent)
    {
        return nextElement(iParent.getFirstChild());
    }

    public static Element getNextSiblingElement(Element iElement)
    {
        return nextElement(iElement.getNextSibling());
    }

    private static Element nextElement(Node iNode)
    {
        Node node = iNode;
        // Walks siblings forward past text, comment and other non-element nodes; returns null when
        // no element follows, for example under an empty parent.
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
        {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    /**
     * The text content of a node and its descendants, "" when there is none.
     */
    public static String getTextForNode(Node iNode)
    {
        String text = iNode.getTextContent();
        // getTextContent is null for a Document node, hence the empty-text default; for an element
        // it joins all descendant text.
        return text == null ? "" : text;
    }

    public static String escapeAttributeValue(String iValue)
    {
        // Escapes the five XML special characters, so a<b & "c" becomes a&lt;b &amp;
        // &quot;c&quot;; a null value throws NullPointerException.
        StringBuilder sb = new StringBuilder(iValue.length());
        for (char c : iValue.toCharArray())
        {
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Parses an XML text into its document element; null when the text is not well-formed.
     */
    public static Node convertStringToNode(String iXml)
    {
        try
        {
            return newDocumentBuilder().parse(new InputSource(new StringReader(iXml))).getDocumentElement();
        }
        catch (Exception e)
        {
            // Any failure, including null input or a parse error, gives null, so callers cannot
            // tell the cause apart.
            return null;
        }
    }

    /**
     * Indented XML text for the log. Data that does not parse is returned as plain text.
     */
    public static String getPrettyXml(byte[] iXml)
    {
        if (iXml == null)
        {
            return "";
        }
        try
        {
            Document doc = newDocumentBuilder().parse(new ByteArrayInputStream(iXml));
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        }
        catch (Exception e)
        {
            // Falls back to decoding the input as UTF-8, so malformed or non-XML data is still
            // logged as it came.
            return new String(iXml, StandardCharsets.UTF_8);
        }
    }
}
