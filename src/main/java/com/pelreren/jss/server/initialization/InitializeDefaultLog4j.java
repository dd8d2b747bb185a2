package com.pelreren.jss.server.initialization;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Sets the default log4j configuration: INFO to the console and to the server log file, which the
 * logging page offers for download. The folder is the system property jss.log.dir, else ./logs.
 */
public class InitializeDefaultLog4j
{
    private static final String PATTERN = "%d [%-5p] [%-20t] [%-30c{1}] - %m%n";

    public static void initialize()
    {
        Logger root = Logger.getRootLogger();
        // Earlier appenders are removed, so calling this again does not log each line twice.
        root.removeAllAppenders();
        root.setLevel(Level.INFO);
        PatternLayout layout = new PatternLayout(PATTERN);
        root.addAppender(new ConsoleAppender(layout));
        File logFile = new File(System.getProperty("jss.log.dir", "logs"), "JSS.log");
        try
        {
            // true appends to an existing log file instead of truncating it.
            root.addAppender(new FileAppender(layout, logFile.getAbsolutePath(), true));
        } catch (IOException e)
        {
            // Without the file appender, logging goes on to the console only.
            root.warn("Unable to write the log file " + logFile, e);
        }
    }
}
