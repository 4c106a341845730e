/*
 * Presents a backend file as an InputStream. read hands out the bytes of the current block and,
 * once it is used up, asks the MessageServer for the next block with its end-of-file flag; close
 * sends the file close only once.
 */
package com.branerix.erpln.protocol;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file on the backend block by block through its MessageServer.
 */
public class ServerFileInputStream extends InputStream
{
    private final int m_fileId;
    private final MessageServer m_msgServer;
    private byte[] m_block = new byte[0];
    private int m_position;
    private boolean m_eof;
    private boolean m_closed;

    public ServerFileInputStream(int a_fileId, MessageServer a_msgServer)
    {
        m_fileId = a_fileId;
        m_msgServer = a_msgServer;
    }

    @Override
    public int read() throws IOException
    {
        byte[] one = new byte[1];
        // Masks the byte to 0 to 255 so a byte value of 0xff is never mistaken for the -1 end
        // marker.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] a_buffer, int a_offset, int a_length) throws IOException
    {
        if (m_closed)
        {
            throw new IOException("Server file closed");
        }
        if (a_length == 0)
        {
            return 0;
        }
        // Blocks are fetched until one carries data or the backend reports end of file.
        while (m_position >= m_block.length)
        {
            // End of file is reported only after the last block is fully read, so the data of a
            // block flagged as the last one still reaches the caller.
            if (m_eof)
            {
                return -1;
            }
            boolean[] eof = new boolean[1];
            byte[] block = m_msgServer.fileReadBlock(m_fileId, eof);
            m_block = (block == null) ? new byte[0] : block;
            m_position = 0;
            m_eof = eof[0];
        }
        // For example, with a 10-byte block at position 6, a request for 8 bytes returns 4 and
        // leaves position 10, so the next call fetches a new block.
        int count = Math.min(a_length, m_block.length - m_position);
        System.arraycopy(m_block, m_position, a_buffer, a_offset, count);
        m_position += count;
        return count;
    }

    @Override
    public void close() throws IOException
    {
        if (!m_closed)
        {
            m_closed = true;
            m_msgServer.fileClose(m_fileId);
        }
    }
}
