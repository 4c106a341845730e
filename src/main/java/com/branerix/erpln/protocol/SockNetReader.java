package com.branerix.erpln.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Class giving an implementation of the NetReader interface using Sockets.
 */
public final class SockNetReader implements NetReader {
    /**
     * Shared by all instances; readMessage logs each decoded message only when debug is enabled.
     */
    private static Logger LOG = Logger.getLogger(SockNetReader.class);
    /**
     * Number of elements allocated at a time while reading variable length data.
     */
    private static final int READ_CHUNK_SIZE = 8192;
    /**
     * Instance variable containing the inputstream to read from.
     */
    private DataInputStream m_is;

    /**
     * All frame reads go through this stream. The protocol has no resynchronisation marker, so
     * nothing else may read from it between messages.
     */
    public SockNetReader(DataInputStream is) {
        m_is = is;
    }

    /**
     * Method to read a single DsMessage object from the network.
     * @return received message.
     */
    @Override
    public DsMessage readMessage() throws IOException {
        DsMessage dsMes = null;
        // first read the MSG_INDICATOR so we know what to do next
        int indicator = m_is.readInt();
        // Each frame is an int indicator followed by fields in a fixed order with no tags. Any
        // change to a reader below must match the sender's field order exactly.
        switch (indicator) {
            case 15:  /* Initialisation reply */
                dsMes = readInitRepFrame();
                break;
            case 4: /* file open reply frame */
                dsMes = readFileOpenAckFrame();
                break;
            case 6: /* file read reply frame */
                dsMes = readFileReadAckFrame();
                break;
            case 8: /* file write reply frame */
                dsMes = readFileWriteAckFrame();
                break;
            case 10: /* file close reply frame */
                dsMes = readFileCloseAckFrame();
                break;
            case 17: /* BDE open reply frame */
                dsMes = readBdeOpenAckFrame();
                break;
            case 19: /* BDE dispatch reply frame */
                dsMes = readBdeDispAckFrame();
                break;
            case 21:
                dsMes = readBdeLocStartAck();
                break;
            case 23:
                dsMes = readBdeLocAbortAck();
                break;
            case 25:
                dsMes = readBdeLocCommitAck();
                break;
            case 27: /* BDE close reply frame */
                dsMes = readBdeCloseAck();
                break;
            case 29:
                dsMes = readBodDispAckFrame();
                break;
            case 2 : /* ExecDll reply frame */
                dsMes = readExecDllAckFrame();
                break;
            case 31 : /* ExecSql reply frame */
                dsMes = readExecSqlAckFrame();
                break;
            case 32 :/* PUB_INIT_REQ frame */
                dsMes = readPubInitReq();
                break;
            case 34  : /* PUB_BDE_REQ frame */
                dsMes = readPubBdeReq();
                break;
            case 36  : /* PUB_BOD_REQ frame */
                dsMes = readPubBodReq();
                break;

            // Only the indicator has been consumed here. The frame body stays unread, so the
            // stream cannot be read further in step.
            default:
                throw new IOException("Unexpected message indicator: " + indicator);
        }
        // set response attribute, provides the possiblity to check sequence of msgs
        DsAttribute dsAttr = new DsAttribute(DsConnector.ATTR_FRAME);
        dsAttr.setValue(indicator);
        // dsMes is never null here because every unmatched indicator throws.
        dsMes.addAttribute(dsAttr);
        // Socket always is of type RESPONSE
        dsMes.setType(DsConnector.RESPONSE);
        if (LOG.isDebugEnabled()) {
            LOG.debug(dsMes);
        }
        return dsMes;
    }

    /**
     * Private method to read an INIT_REP Frame.
     * @return mapped DsMessage object.
     */
    private DsMessage readInitRepFrame() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_CONNECTION);
        // serverProtocolVersion (Min Server Protocol version expected)
        readAttribute(DsConnector.ATTR_PROTOCOL_VERSION, dsMes, DsAttribute.DT_INT);
        // The version must be read before the later fields, since it decides whether attribute 274
        // is on the wire.
        int serverProtocolVersion =  dsMes.getAttribute(DsConnector.ATTR_PROTOCOL_VERSION).getValueInt();

        readAttribute(DsConnector.ATTR_PRODUCT_NAME, dsMes, DsAttribute.DT_STRING);
        readAttribute(DsConnector.ATTR_PRODUCT_VERSION, dsMes, DsAttribute.DT_STRING);
        readAttribute(DsConnector.ATTR_USER, dsMes, DsAttribute.DT_STRING);
        readAttribute(DsConnector.ATTR_RETURN_VALUE, dsMes, DsAttribute.DT_INT);
        // Only in Server version 6 and higher
        if (serverProtocolVersion >= 6) {
            readAttribute(DsConnector.ATTR_MESSAGE, dsMes, DsAttribute.DT_STRING);
        }
        // A server below version 6 sends no field 274. Reading it anyway would take bytes from the
        // next frame.
        return dsMes;
    }

    /**
     * Private method to read an FILE_OPEN_ACK Frame.
     * @return mapped DsMessage object.
     */
    private DsMessage readFileOpenAckFrame() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_CONNECTION);
        // handle
        readAttribute(DsConnector.ATTR_FILE_HANDLE, dsMes, DsAttribute.DT_INT);
        return dsMes;
    }

    /**
     * Private method to read an FILE_READ_ACK Frame.
     * @return mapped DsMessage object.
     */
    private DsMessage readFileReadAckFrame() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_CONNECTION);
        // handle
        readAttribute(DsConnector.ATTR_FILE_HANDLE, dsMes, DsAttribute.DT_INT);
        readAttribute(DsConnector.ATTR_RETURN_VALUE, dsMes, DsAttribute.DT_INT);
        // data
        readAttribute(DsConnector.ATTR_DATA, dsMes, DsAttribute.DT_VOID);
        return dsMes;
    }

    /**
     * Private method to read an FILE_WRITE_ACK Frame.
     * @return mapped DsMessage object.
     */
    private DsMessage readFileWriteAckFrame() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_CONNECTION);
        // handle
        readAttribute(DsConnector.ATTR_FILE_HANDLE, dsMes, DsAttribute.DT_INT);
        readAttribute(DsConnector.ATTR_RETURN_VALUE, dsMes, DsAttribute.DT_INT);
        return dsMes;
    }

    /**
     * Private method to read an FILE_CLOSE_ACK Frame.
     * @return mapped DsMessage object.
     */
    private DsMessage readFileCloseAckFrame() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_CONNECTION);
        // handle
        readAttribute(DsConnector.ATTR_FILE_HANDLE, dsMes, DsAttribute.DT_INT);
        readAttribute(DsConnector.ATTR_RETURN_VALUE, dsMes, DsAttribute.DT_INT);
        return dsMes;
    }

    /**
     * Private method to read an BDE_OPEN_ACK Frame.
     * @return mapped DsMessage object.
     */
    private DsMessage readBdeOpenAckFrame() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_BDE);
        // rtnCode
        readAttribute(DsConnector.ATTR_RETURN_CODE, dsMes, DsAttribute.DT_INT);
        return dsMes;
    }

    /**
     * Private method to read an BDE_DISP_ACK Frame.
     * @return mapped DsMessage object.
     */
    private DsMessage readBdeDispAckFrame() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_BDE);
        // rtnCode
        readAttribute(DsConnector.ATTR_RETURN_CODE, dsMes, DsAttribute.DT_INT);
        readAttribute(DsConnector.ATTR_RETURN_VALUE, dsMes, DsAttribute.DT_INT);
        // data
        readAttribute(DsConnector.ATTR_DATA, dsMes, DsAttribute.DT_VOID);
        return dsMes;
    }

    /**
     * Private method to read an BOD_DISP_ACK Frame.
     * @return mapped DsMessage object.
     */
    private DsMessage readBodDispAckFrame() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_BDE);
        // rtnCode
        readAttribute(DsConnector.ATTR_RETURN_CODE, dsMes, DsAttribute.DT_INT);
        readAttribute(DsConnector.ATTR_RETURN_VALUE, dsMes, DsAttribute.DT_INT);
        return dsMes;
    }

    /**
     * Private method to read an EXEC_DLL_ACK frame.
     * @return mapped DsMessage object.
     */
    private DsMessage readExecDllAckFrame() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_BDE);
        // rtnCode
        readAttribute(DsConnector.ATTR_RETURN_CODE, dsMes, DsAttribute.DT_INT);
        // data
        readAttribute(DsConnector.ATTR_DATA, dsMes, DsAttribute.DT_VOID);
        return dsMes;
    }

    /**
     * Private method to read an EXEC_SQL_ACK frame.
     * @return mapped DsMessage object.
     */
    private DsMessage readExecSqlAckFrame() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_BDE);
        // rtnCode
        readAttribute(DsConnector.ATTR_RETURN_CODE, dsMes, DsAttribute.DT_INT);
        // data
        readAttribute(DsConnector.ATTR_DATA, dsMes, DsAttribute.DT_VOID);
        return dsMes;
    }

    /**
     * Private method to read an BDE_LOC_START ACK frame.
     * @return mapped DsMessage object.
     */
    private DsMessage readBdeLocStartAck() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_BDE);
        // rtnCode
        readAttribute(DsConnector.ATTR_RETURN_CODE, dsMes, DsAttribute.DT_INT);
        readAttribute(DsConnector.ATTR_RETURN_VALUE, dsMes, DsAttribute.DT_INT);
        return dsMes;
    }

    /**
     * Private method to read an BDE_LOC_ABORT ACK frame.
     * @return mapped DsMessage object.
     */
    private DsMessage readBdeLocAbortAck() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_BDE);
        // rtnCode
        readAttribute(DsConnector.ATTR_RETURN_CODE, dsMes, DsAttribute.DT_INT);
        readAttribute(DsConnector.ATTR_RETURN_VALUE, dsMes, DsAttribute.DT_INT);
        return dsMes;
    }

    /**
     * Private method to read an BDE_LOC_COMMIT ACK frame.
     * @return mapped DsMessage object.
     */
    private DsMessage readBdeLocCommitAck() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_BDE);
        // rtnCode
        readAttribute(DsConnector.ATTR_RETURN_CODE, dsMes, DsAttribute.DT_INT);
        readAttribute(DsConnector.ATTR_RETURN_VALUE, dsMes, DsAttribute.DT_INT);
        return dsMes;
    }

    /**
     * Private method to read an BDE_CLOSE ACK frame.
     * @return mapped DsMessage object.
     */
    private DsMessage readBdeCloseAck() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_BDE);
        // rtnCode
        readAttribute(DsConnector.ATTR_RETURN_CODE, dsMes, DsAttribute.DT_INT);
        readAttribute(DsConnector.ATTR_RETURN_VALUE, dsMes, DsAttribute.DT_INT);
        return dsMes;
    }

    private DsMessage readPubInitReq() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_PUBLICATION);
        // protocol version
        readAttribute(DsConnector.ATTR_PROTOCOL_VERSION, dsMes, DsAttribute.DT_INT);
        return dsMes;
    }

    private DsMessage readPubBdeReq() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_PUBLICATION);
        // data
        readAttribute(DsConnector.ATTR_DATA, dsMes, DsAttribute.DT_VOID);
        return dsMes;
    }

    private DsMessage readPubBodReq() throws IOException {
        DsMessage dsMes = new DsMessage();
        dsMes.setFamily(DsConnector.FAMILY_PUBLICATION);
        // Attribute 33 comes first on the wire and uses the same length-prefixed byte format as
        // the data.
        readAttribute(DsConnector.ATTR_HEADER, dsMes, DsAttribute.DT_VOID);
        // data
        readAttribute(DsConnector.ATTR_DATA, dsMes, DsAttribute.DT_VOID);
        return dsMes;
    }


    /**
     * Method to read a specific attribute from the network.
     * @param  a_attributeType attribute id.
     * @param  a_message Message to which the created attribute will be added
     * @param  a_dataType wire format of the attribute value
     */
    void readAttribute(int a_attributeType, DsMessage a_message, int a_dataType) throws IOException {
        DsAttribute attr = new DsAttribute(a_attributeType);
        // Wire formats: 1 and 2 are a 4-byte int; 3 is a readUTF string; 4 is length-prefixed
        // bytes; 5 and 6/8 are length-prefixed short and int arrays; 10 is one byte; 11 is a
        // signed 16-bit short.
        switch (a_dataType) {
            case 1:
            case 2:
                attr.setValue(m_is.readInt());
                break;
            case 5:
                attr.setValue(readShortArray());
                break;
            case 6:
            case 8:
                attr.setValue(readIntArray());
                break;
            case 3:
                attr.setValue(readString());
                break;
            case 4:
                attr.setValue(readVoid());
                break;
            case 10:
                // return always unsigned
                attr.setValue(m_is.readUnsignedByte());
                break;
            case 11:
                attr.setValue(m_is.readShort());
                break;
            default:
                throw new IOException("Illegal attribute type: " + attr.getDataType() + "for attribute: " + a_attributeType);
        }
        // Reached only after a complete read, so a failed read adds nothing to the message.
        a_message.addAttribute(attr);
    }

    /**
     * Private method to read a string from the remote side. Uses UTF-8 encoding.
     */
    private String readString() throws IOException {
        String retStr;
        try {
            // readUTF expects a 2-byte unsigned length and then modified UTF-8 bytes, so one
            // string holds at most 65535 encoded bytes.
            retStr = m_is.readUTF();
        } catch (UTFDataFormatException e) {
            // A malformed string is reported as a plain IOException, the same type as the other
            // read failures.
            throw new IOException("UTF-8 String format error");
        }
        return retStr;
    }

    /**
     * Private method to read void data from the remote side. This method is also used
     * to read data sent by the ERP side.
     */
    private byte[] readVoid() throws IOException {
        int length = m_is.readInt();
        // A negative length gives an empty array here, while the array readers throw instead.
        if (length < 0) {
            length = 0;
        }
        // The chunk is capped so a large declared length does not allocate memory before the bytes
        // arrive. Length 0 gives an empty chunk and skips the loop.
        int chunkSize = Math.min(length, READ_CHUNK_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than asked. For length 20000 the reads are at most 8192,
            // 8192 and 3616.
            int part = m_is.read(chunk, 0, Math.min(remaining, chunk.length));
            // A stream that ends before length bytes arrive fails here rather than returning short
            // data.
            if (part < 0) {
                throw new IOException("unexpected EOF read");
            } else {
                out.write(chunk, 0, part);
                remaining -= part;
            }
        }
        return out.toByteArray();
    }

    /**
     * Private method to read a short array from the remote side.
     */
    private short[] readShortArray() throws IOException {
        int length = m_is.readInt();
        if (length < 0) {
            throw new IOException("Illegal array length: " + length);
        }
        // The initial capacity is capped at READ_CHUNK_SIZE, and the buffer grows only as elements
        // actually arrive.
        short[] buffer = new short[Math.min(length, READ_CHUNK_SIZE)];
        for (int i = 0; i < length; i++) {
            if (i == buffer.length) {
                // Capacity doubles but never past length; 2L keeps the doubling from overflowing
                // int. For length 20000 it goes 8192, 16384, 20000, so the returned array is
                // exactly length long.
                buffer = Arrays.copyOf(buffer, (int) Math.min(length, 2L * buffer.length));
            }
            // A stream that ends early raises EOFException from readShort.
            buffer[i] = m_is.readShort();
        }
        return buffer;
    }

    /**
     * Private method to read an int/long array from the remote side.
     */
    private int[] readIntArray() throws IOException {
        int length = m_is.readInt();
        if (length < 0) {
            throw new IOException("Illegal array length: " + length);
        }
        int[] buffer = new int[Math.min(length, READ_CHUNK_SIZE)];
        for (int i = 0; i < length; i++) {
            if (i == buffer.length) {
                // Same growth as readShortArray: 8192, 16384, then capped at length.
                buffer = Arrays.copyOf(buffer, (int) Math.min(length, 2L * buffer.length));
            }
            buffer[i] = m_is.readInt();
        }
        return buffer;
    }
}
