/*
 * Splits a string into tokens at white space outside quotes. A quote may open in the middle of a
 * token and the quoted text joins the characters around it, so a"b c"d yields the single token ab
 * cd.
 */
package com.branerix.erpln.protocol;

/**
 * Splits a command line on white space. A token in double or single quotes is kept whole, white
 * space included, and given without its quotes.
 */
public class QuotedStringTokenizer
{
    private final String m_text;
    private int m_position;

    public QuotedStringTokenizer(String a_text)
    {
        m_text = a_text;
    }

    public boolean hasMoreTokens()
    {
        skipWhiteSpace();
        return m_position < m_text.length();
    }

    public String nextToken()
    {
        skipWhiteSpace();
        StringBuilder token = new StringBuilder();
        // Zero means outside quotes; otherwise it holds the quote character that opened the
        // current span, and only that same character closes it, so a single quote inside double
        // quotes is kept.
        char quote = 0;
        while (m_position < m_text.length())
        {
            char c = m_text.charAt(m_position);
            if (quote != 0)
            {
                if (c == quote)
                {
                    quote = 0;
                }
                else
                {
                    token.append(c);
                }
            }
            else if (c == '"' || c == '\'')
            {
                quote = c;
            }
            else if (Character.isWhitespace(c))
            {
                // The white space is left for the next call to skip; an unclosed quote instead
                // runs to the end of the text.
                break;
            }
            else
            {
                token.append(c);
            }
            m_position++;
        }
        return token.toString();
    }

    private void skipWhiteSpace()
    {
        while (m_position < m_text.length() && Character.isWhitespace(m_text.charAt(m_position)))
        {
            m_position++;
        }
    }
}
