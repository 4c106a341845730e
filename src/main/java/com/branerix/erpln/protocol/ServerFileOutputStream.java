/*
 * Presents a backend file as an OutputStream. write fills one buffer and hands it to the
 * MessageServer whenever it is full, and close must be called for the tail and the end-of-file
 * flag to reach the backend.
 */
package com.branerix.erpln.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a file on the backend through its MessageServer, in blocks of at most BLOCK_SIZE bytes.
 * close sends the last block marked as end of file, then closes the file.
 */
public class ServerFileOutputStream extends OutputStream
{
    private static final int BLOCK_SIZE = 8192;

    private final int m_fileId;
    private final MessageServer m_msgServer;
    private final ByteArrayOutputStream m_block = new ByteArrayOutputStream(BLOCK_SIZE);
    private boolean m_closed;

    public ServerFileOutputStream(int a_fileId, MessageServer a_msgServer)
    {
        m_fileId = a_fileId;
        m_msgServer = a_msgServer;
    }

    @Override
    public void write(int a_byte) throws IOException
    {
        write(new byte[] {(byte) a_byte}, 0, 1);
    }

    @Override
    public void write(byte[] a_buffer, int a_offset, int a_length) throws IOException
    {
        if (m_closed)
        {
            throw new IOException("Server file closed");
        }
        int offset = a_offset;
        int remaining = a_length;
        while (remaining > 0)
        {
            // For example, writing 10000 bytes to an empty buffer copies 8192, sends them, then
            // keeps the remaining 1808 for the next block.
            int count = Math.min(remaining, BLOCK_SIZE - m_block.size());
            m_block.write(a_buffer, offset, count);
            offset += count;
            remaining -= count;
            if (m_block.size() == BLOCK_SIZE)
            {
                sendBlock(false);
            }
        }
    }

    @Override
    public void close() throws IOException
    {
        if (!m_closed)
        {
            m_closed = true;
            // Sent even when the buffer is empty, as after a write of exactly 8192 bytes, so the
            // backend always receives a block marked as end of file.
            sendBlock(true);
            m_msgServer.fileClose(m_fileId);
        }
    }

    private void sendBlock(boolean a_eof) throws IOException
    {
        m_msgServer.fileWriteBlock(m_fileId, a_eof, m_block.toByteArray());
        m_block.reset();
    }
}
