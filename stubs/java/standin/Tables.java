/*
 * STAND-IN, not product code: the tables that the stand-in backend's queries read.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the table file: a line "name: column column ..." starts a table, each following line is
 * a row of values separated by white space, and an empty line ends the table. Lines starting
 * with '#' are comments.
 */
class Tables
{
    private final Map<String, Table> m_tables = new HashMap<String, Table>();

    Tables(File a_file) throws IOException
    {
        if (a_file == null)
        {
            return;
        }
        Table table = null;
        for (String line : Files.readAllLines(a_file.toPath(), StandardCharsets.UTF_8))
        {
            line = line.trim();
            if (line.startsWith("#"))
            {
                continue;
            }
            if (line.isEmpty())
            {
                table = null;
            }
            else if (table == null)
            {
                int colon = line.indexOf(':');
                table = new Table(line.substring(colon + 1).trim().split("\\s+"));
                m_tables.put(line.substring(0, colon).trim(), table);
            }
            else
            {
                table.m_rows.add(line.split("\\s+"));
            }
        }
    }

    /**
     * @return the table, or null when there is none with that name
     */
    Table get(String a_name)
    {
        return m_tables.get(a_name);
    }

    static class Table
    {
        final String[] m_columns;
        final List<String[]> m_rows = new ArrayList<String[]>();

        Table(String[] a_columns)
        {
            m_columns = a_columns;
        }
    }
}
