/*
 * Stand-in for Apple's push notification service (binary provider protocol), which is an outside
 * server and not rebuilt here. It listens on a local port (the push notification settings point
 * apns_host/apns_port at it), accepts notification frames, records them for tests, and answers as
 * the service does: nothing on success; on a bad frame or a refused token a six byte error packet
 * (8, status, notification id), after which it closes the connection. Plain TCP, no TLS.
 */
package stubs.apns;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushServiceStandIn implements Runnable
{
    /** One notification as received: device token in hex and the payload text. */
    public static class Received
    {
        public final String token;
        public final String payload;

        Received(String token, String payload)
        {
            this.token = token;
            this.payload = payload;
        }

        @Override
        public String toString()
        {
            return token + " " + payload;
        }
    }

    private final ServerSocket server;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private final Set<String> refusedTokens = Collections.synchronizedSet(new HashSet<String>());

    /** Listens on the port, or on a free one for 0 (see getPort). */
    public PushServiceStandIn(int port) throws IOException
    {
        server = new ServerSocket(port);
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /** Starts accepting connections on a daemon thread. */
    public PushServiceStandIn start()
    {
        Thread t = new Thread(this, "push-service-stand-in");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public List<Received> getReceived()
    {
        synchronized (received)
        {
            return new ArrayList<Received>(received);
        }
    }

    /** Notifications to this token are answered with status 8 (invalid token). */
    public void refuseToken(String hexToken)
    {
        refusedTokens.add(hexToken.toLowerCase());
    }

    public void stop() throws IOException
    {
        server.close();
    }

    @Override
    public void run()
    {
        while (!server.isClosed())
        {
            try
            {
                final Socket socket = server.accept();
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        serve(socket);
                    }
                }).start();
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    private void serve(Socket socket)
    {
        try (Socket s = socket)
        {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true)
            {
                int command;
                try
                {
                    command = in.readUnsignedByte();
                }
                catch (EOFException e)
                {
                    return;
                }
                if (command != 2)
                {
                    answer(out, 1, 0);
                    return;
                }
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                DataInputStream items = new DataInputStream(new java.io.ByteArrayInputStream(frame));
                String token = null;
                String payload = null;
                int id = 0;
                while (items.available() > 0)
                {
                    int item = items.readUnsignedByte();
                    byte[] data = new byte[items.readUnsignedShort()];
                    items.readFully(data);
                    if (item == 1)
                    {
                        StringBuilder hex = new StringBuilder();
                        for (byte b : data)
                        {
                            hex.append(String.format("%02x", b));
                        }
                        token = hex.toString();
                    }
                    else if (item == 2)
                    {
                        payload = new String(data, "UTF-8");
                    }
                    else if (item == 3 && data.length == 4)
                    {
                        id = new DataInputStream(new java.io.ByteArrayInputStream(data)).readInt();
                    }
                }
                if (token == null || token.length() != 64 || refusedTokens.contains(token))
                {
                    answer(out, 8, id);
                    return;
                }
                if (payload == null)
                {
                    answer(out, 6, id);
                    return;
                }
                received.add(new Received(token, payload));
            }
        }
        catch (IOException e)
        {
            // connection dropped
        }
    }

    private static void answer(DataOutputStream out, int status, int id) throws IOException
    {
        out.writeByte(8);
        out.writeByte(status);
        out.writeInt(id);
        out.flush();
    }

    /** Runs the stand-in on the port given (default 2195) until the process ends. */
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2195;
        new PushServiceStandIn(port).run();
    }
}
