/*
 * Stand-in for the usage-metrics service, the outside server that
 * com.pelreren.jss.objects.metrics.JSSMetricsRunnable posts its XML report to (the knobs
 * com.pelreren.jss.objects.metrics.url and .devUrl point at /submit and /dev/submit here). It keeps
 * each well-formed report it is posted (200) and refuses a body that is not XML (400). It starts
 * with no reports.
 */
package stubs.metrics;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;

import stubs.HttpStandIn;

public class MetricsReceiverStandIn extends HttpStandIn<MetricsReceiverStandIn>
{
    private final List<byte[]> reports = new CopyOnWriteArrayList<>();

    /** Listens on the port, or on a free one for 0. */
    public MetricsReceiverStandIn(int port) throws IOException
    {
        super(port);
        server.createContext("/submit", this::handle);
        server.createContext("/dev/submit", this::handle);
    }

    /** The URL for com.pelreren.jss.objects.metrics.url. */
    public String getUrl()
    {
        return url("/submit");
    }

    /** The reports received, as posted. */
    public List<byte[]> getReports()
    {
        return new ArrayList<>(reports);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        byte[] report = IOUtils.toByteArray(ex.getRequestBody());
        int status = 200;
        try
        {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(report));
            reports.add(report);
        }
        catch (Exception e)
        {
            status = 400;
        }
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }
}
