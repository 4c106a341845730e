/*
 * STAND-IN, not product code: the stand-in backend's publisher. It connects to the adapter's
 * inbound listener and publishes BDE events there, as the backend does.
 */
package standin;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks the publication side of the socket protocol: PUB_INIT_REQ (32: int version), answered
 * by 33 (int version, int return value, int length + metadata bytes); then one PUB_BDE_REQ
 * (34: int length + bytes) per event, each answered by 35 (int return value).
 */
public class Publisher
{
    /**
     * Backend publish host:port file...: publishes each file and prints each return value.
     */
    static void publish(String[] a_args) throws IOException
    {
        int colon = a_args[1].lastIndexOf(':');
        List<byte[]> events = new ArrayList<byte[]>();
        for (int i = 2; i < a_args.length; i++)
        {
            events.add(Files.readAllBytes(Paths.get(a_args[i])));
        }
        for (int returnValue : publish(a_args[1].substring(0, colon),
                Integer.parseInt(a_args[1].substring(colon + 1)), events))
        {
            System.out.println(returnValue);
        }
    }

    /**
     * Publishes the events on one connection and returns the acknowledged return values.
     */
    public static List<Integer> publish(String a_host, int a_port, List<byte[]> a_events) throws IOException
    {
        List<Integer> returnValues = new ArrayList<Integer>();
        try (Socket socket = new Socket(a_host, a_port))
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.writeInt(32);
            out.writeInt(Backend.PROTOCOL_VERSION);
            out.flush();
            expect(in, 33);
            in.readInt(); // the listener's protocol version
            int returnValue = in.readInt();
            in.readNBytes(in.readInt()); // the consumer's metadata
            if (returnValue != 1)
            {
                throw new IOException("Publication refused: " + returnValue);
            }
            for (byte[] event : a_events)
            {
                out.writeInt(34);
                out.writeInt(event.length);
                out.write(event);
                out.flush();
                expect(in, 35);
                returnValues.add(Integer.valueOf(in.readInt()));
            }
        }
        return returnValues;
    }

    private static void expect(DataInputStream a_in, int a_indicator) throws IOException
    {
        int indicator = a_in.readInt();
        if (indicator != a_indicator)
        {
            throw new IOException("Expected frame " + a_indicator + ", got " + indicator);
        }
    }
}
