package com.branerix.erpln.util;

/**
 * Helpers for text that goes into the log.
 */
public final class LogUtils
{
    private LogUtils()
    {
    }

    /**
     * Replaces line breaks, so a logged value cannot start a forged log line.
     *
     * @param iMessage the text to log, may be null
     * @return the text with every carriage return and line feed replaced by '_'
     */
    public static String logSanitize(String iMessage)
    {
        if (iMessage == null)
        {
            return null;
        }
        return iMessage.replace('\r', '_').replace('\n', '_');
    }
}
