/*
 * STAND-IN, not product code: DLL calls and queries of the stand-in backend.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A DLL call computes its results from its in-parameters: a numeric return value or out-parameter
 * is the sum of the numeric inputs, a string one their concatenation, a boolean one true when all
 * boolean inputs are; an inout number is doubled, an inout string upper-cased, an inout boolean
 * negated, an XML one echoed. A value that does not fit its type gives an error reply.
 * A DLL request with a cursor, and a BaanSQL query, read a table in batches of numRows from the
 * cursor position.
 */
final class DllCalls
{
    private static final Pattern FROM = Pattern.compile("\\bfrom\\s+(\\w+)", Pattern.CASE_INSENSITIVE);

    private DllCalls()
    {
    }

    static byte[] executeDll(Tables a_tables, byte[] a_request)
    {
        try
        {
            Element request = Xml.parse(a_request).getDocumentElement();
            Element method = Xml.first(request, "method");
            String function = (method == null) ? "" : method.getTextContent();
            Element cursor = Xml.first(request, "cursor");
            if (cursor != null)
            {
                return query(a_tables, request, function, cursor, true);
            }
            return call(request, method, function);
        }
        catch (IOException e)
        {
            return Xml.error("Request is not well-formed XML: " + e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            return Xml.error(e.getMessage());
        }
    }

    static byte[] executeSql(Tables a_tables, byte[] a_request)
    {
        try
        {
            Element request = Xml.parse(a_request).getDocumentElement();
            Element query = Xml.first(request, "query");
            Matcher matcher = FROM.matcher(query == null ? "" : query.getTextContent());
            if (!matcher.find())
            {
                return Xml.error("No table in query");
            }
            Element cursor = Xml.first(request, "cursor");
            if (cursor == null)
            {
                cursor = Xml.child(request, "cursor", null);
            }
            return query(a_tables, request, matcher.group(1), cursor, false);
        }
        catch (IOException e)
        {
            return Xml.error("Request is not well-formed XML: " + e.getMessage());
        }
    }

    private static byte[] call(Element a_request, Element a_method, String a_function)
    {
        List<Element> parameters = new ArrayList<Element>();
        Element parametersElement = Xml.first(a_request, "parameters");
        if (parametersElement != null)
        {
            for (Node node = parametersElement.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (node instanceof Element)
                {
                    parameters.add((Element) node);
                }
            }
        }
        // sums and concatenation of the inputs
        long intSum = 0;
        double doubleSum = 0;
        boolean allTrue = true;
        StringBuilder text = new StringBuilder();
        List<Element> nodes = new ArrayList<Element>();
        for (Element parameter : parameters)
        {
            String scope = parameter.getAttribute("scope");
            if (!scope.equals("in") && !scope.equals("inout"))
            {
                continue;
            }
            String type = parameter.getAttribute("dt");
            String value = parameter.getTextContent();
            if (parameter.getAttribute("ct").equals("elements"))
            {
                nodes.add(parameter);
            }
            else if (type.equals("int") || type.equals("i8"))
            {
                long number = parseInteger(parameter, type, value);
                intSum += number;
                doubleSum += number;
            }
            else if (type.equals("r8"))
            {
                doubleSum += parseDouble(parameter, value);
            }
            else if (type.equals("boolean"))
            {
                allTrue &= parseBoolean(parameter, value);
            }
            else
            {
                checkLength(parameter, value);
                text.append(value);
            }
        }
        Document response = Xml.newDocument();
        Element reply = response.createElement("reply");
        response.appendChild(reply);
        Element result = Xml.child(reply, a_function, null);
        if (a_method != null && a_method.getAttribute("scope").equals("out"))
        {
            Element returnValue = Xml.child(result, a_function, null);
            fill(returnValue, a_method.getAttribute("dt"), a_method.getAttribute("ct"), intSum, doubleSum, allTrue,
                    text.toString(), nodes, "return value");
        }
        for (Element parameter : parameters)
        {
            String scope = parameter.getAttribute("scope");
            String type = parameter.getAttribute("dt");
            Element out = Xml.child(result, parameter.getNodeName(), null);
            if (scope.equals("inout"))
            {
                String value = parameter.getTextContent();
                if (parameter.getAttribute("ct").equals("elements"))
                {
                    copyChildren(parameter, out);
                }
                else if (type.equals("int") || type.equals("i8"))
                {
                    out.setTextContent(fitInteger(type, 2 * parseInteger(parameter, type, value), parameter.getNodeName()));
                }
                else if (type.equals("r8"))
                {
                    out.setTextContent(Double.toString(2 * parseDouble(parameter, value)));
                }
                else if (type.equals("boolean"))
                {
                    out.setTextContent(parseBoolean(parameter, value) ? "0" : "1");
                }
                else
                {
                    out.setTextContent(value.toUpperCase(Locale.ROOT));
                }
            }
            else if (scope.equals("out"))
            {
                fill(out, type, parameter.getAttribute("ct"), intSum, doubleSum, allTrue, text.toString(), nodes,
                        parameter.getNodeName());
            }
            else
            {
                result.removeChild(out);
            }
        }
        return Xml.bytes(response);
    }

    private static void fill(Element a_out, String a_type, String a_ct, long a_intSum, double a_doubleSum,
            boolean a_allTrue, String a_text, List<Element> a_nodes, String a_name)
    {
        if (a_ct.equals("elements"))
        {
            for (Element node : a_nodes)
            {
                copyChildren(node, a_out);
            }
        }
        else if (a_type.equals("int") || a_type.equals("i8"))
        {
            a_out.setTextContent(fitInteger(a_type, a_intSum, a_name));
        }
        else if (a_type.equals("r8"))
        {
            a_out.setTextContent(Double.toString(a_doubleSum));
        }
        else if (a_type.equals("boolean"))
        {
            a_out.setTextContent(a_allTrue ? "1" : "0");
        }
        else
        {
            a_out.setTextContent(a_text);
        }
    }

    private static void copyChildren(Element a_from, Element a_to)
    {
        for (Node node = a_from.getFirstChild(); node != null; node = node.getNextSibling())
        {
            a_to.appendChild(a_to.getOwnerDocument().importNode(node, true));
        }
    }

    private static long parseInteger(Element a_parameter, String a_type, String a_value)
    {
        try
        {
            return a_type.equals("int") ? Integer.parseInt(a_value.trim()) : Long.parseLong(a_value.trim());
        }
        catch (NumberFormatException e)
        {
            throw doesNotFit(a_parameter.getNodeName(), a_value, a_type);
        }
    }

    private static String fitInteger(String a_type, long a_value, String a_name)
    {
        if (a_type.equals("int") && (a_value < Integer.MIN_VALUE || a_value > Integer.MAX_VALUE))
        {
            throw doesNotFit(a_name, Long.toString(a_value), a_type);
        }
        return Long.toString(a_value);
    }

    private static double parseDouble(Element a_parameter, String a_value)
    {
        try
        {
            return Double.parseDouble(a_value.trim());
        }
        catch (NumberFormatException e)
        {
            throw doesNotFit(a_parameter.getNodeName(), a_value, "r8");
        }
    }

    private static boolean parseBoolean(Element a_parameter, String a_value)
    {
        String value = a_value.trim();
        if (value.equals("1") || value.equalsIgnoreCase("true"))
        {
            return true;
        }
        if (value.equals("0") || value.equalsIgnoreCase("false"))
        {
            return false;
        }
        throw doesNotFit(a_parameter.getNodeName(), a_value, "boolean");
    }

    private static void checkLength(Element a_parameter, String a_value)
    {
        String dims = a_parameter.getAttribute("dims");
        if (!dims.isEmpty() && a_value.length() > Integer.parseInt(dims))
        {
            throw doesNotFit(a_parameter.getNodeName(), a_value, "string(" + dims + ")");
        }
    }

    private static IllegalArgumentException doesNotFit(String a_name, String a_value, String a_type)
    {
        return new IllegalArgumentException("Value '" + a_value + "' of " + a_name + " does not fit type " + a_type);
    }

    /**
     * Rows from the cursor position on, each in a tuple, and a constructor that asks for the next
     * batch; its cursor has no position once the table is exhausted. A DLL query's reply holds
     * them in a dataset element.
     */
    private static byte[] query(Tables a_tables, Element a_request, String a_table, Element a_cursor, boolean a_dll)
    {
        Tables.Table table = a_tables.get(a_table);
        if (table == null)
        {
            return Xml.error("Unknown table: " + a_table);
        }
        int numRows = a_cursor.hasAttribute("numRows") ? Integer.parseInt(a_cursor.getAttribute("numRows")) : 0;
        int position = a_cursor.getAttribute("position").isEmpty() ? 0 : Integer.parseInt(a_cursor.getAttribute("position"));
        int end = (numRows <= 0) ? table.m_rows.size() : Math.min(table.m_rows.size(), position + numRows);

        Document response = Xml.newDocument();
        Element reply = response.createElement("reply");
        response.appendChild(reply);
        Element container = a_dll ? Xml.child(reply, "dataset", null) : reply;
        for (int row = position; row < end; row++)
        {
            Element tuple = Xml.child(container, "tuple", null);
            Element record = Xml.child(Xml.child(tuple, "record", null), a_table, null);
            for (int column = 0; column < table.m_columns.length; column++)
            {
                String[] values = table.m_rows.get(row);
                Xml.child(record, table.m_columns[column], column < values.length ? values[column] : "");
            }
        }
        Element constructor = (Element) response.importNode(a_request, true);
        Element parameters = Xml.first(constructor, "parameters");
        // the adapter puts its previous request in front of the parameters; it is not sent back
        while (parameters != null && Xml.first(parameters, "constructor") != null)
        {
            parameters.removeChild(Xml.first(parameters, "constructor"));
        }
        Element cursor = Xml.first(constructor, "cursor");
        cursor.setAttribute("id", a_table);
        cursor.removeAttribute("position");
        if (end < table.m_rows.size())
        {
            cursor.setAttribute("position", Integer.toString(end));
        }
        container.appendChild(constructor);
        return Xml.bytes(response);
    }
}
