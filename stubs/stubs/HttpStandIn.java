/*
 * What the HTTP stand-ins of stubs/ share (each stands in for an outside server that is not rebuilt
 * here): a server on localhost that starts, stops and names the address it serves under.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public abstract class HttpStandIn<S extends HttpStandIn<S>>
{
    protected final HttpServer server;

    /** Listens on the port, or on a free one for 0. */
    protected HttpStandIn(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    }

    @SuppressWarnings("unchecked")
    public S start()
    {
        server.start();
        return (S) this;
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The address of the path on this server. */
    protected String url(String path)
    {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }
}
