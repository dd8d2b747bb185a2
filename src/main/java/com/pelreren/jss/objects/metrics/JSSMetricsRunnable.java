/*
 * Builds the metrics report, POSTs it as XML to the metrics service and, on a 2xx answer, passes
 * the current time and the report to JSSMetricsHelper.updateLastSubmissionTime. run() first reads
 * the metrics object and returns quietly when it is missing or collection is off. Every failure
 * after that ends in a logged warning, so a failed send leaves the last submission record as it
 * was.
 */
package com.pelreren.jss.objects.metrics;

import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Sends the metrics report (XML) to the metrics service and, when it is accepted, records the time
 * and the report sent. Only one server node sends (see JSSMetricsHelper.isCollectionEnabled).
 */
public class JSSMetricsRunnable extends PriorityRunnable
{
    private static final Logger jamfLog = Logger.getLogger(JSSMetricsRunnable.class);
    /** The metrics service's address: the JVM property com.pelreren.jss.objects.metrics.url (dev: .devUrl). */
    private static final String METRICS_URL = System.getProperty("com.pelreren.jss.objects.metrics.url", "http://localhost:8091/submit");
    /**
     * Read once when the class loads, like METRICS_URL, and used in its place when the metrics
     * object reports isJnDev().
     */
    private static final String METRICS_DEV_URL = System.getProperty("com.pelreren.jss.objects.metrics.devUrl", "http://localhost:8091/dev/submit");

    @Override
    public void run()
    {
        JSSMetrics metrics = JSSMetricsHelper.getJSSMetrics();
        // If either check fails, the run ends before anything is built or sent.
        if (metrics == null || !JSSMetricsHelper.isCollectionEnabled())
        {
            return;
        }
        try
        {
            String report = JSSMetricsHelper.marshalJSSMetricsRequest(JSSMetricsHelper.buildMetricsRequest());
            HttpURLConnection connection = (HttpURLConnection) new URL(metrics.isJnDev() ? METRICS_DEV_URL : METRICS_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The header names the same charset that turns the report into bytes below, so the
            // service decodes exactly what was written.
            connection.setRequestProperty("Content-Type", "application/xml; charset=" + EncodingUtils.DEFAULT_CHARSET);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(report.getBytes(EncodingUtils.DEFAULT_CHARSET));
            }
            int status = connection.getResponseCode();
            // Example: 200 or 204 records the submission; 302 or 500 is only logged and nothing is
            // recorded.
            if (status >= 200 && status < 300)
            {
                JSSMetricsHelper.updateLastSubmissionTime(new GregorianCalendar(), report);
            }
            else
            {
                jamfLog.warn("The metrics service refused the report: HTTP " + status);
            }
        }
        catch (Exception e)
        {
            // Building, marshalling, connecting and reading the status all end here alike, and
            // nothing is rethrown.
            jamfLog.warn("Unable to send the usage metrics", e);
        }
    }
}
