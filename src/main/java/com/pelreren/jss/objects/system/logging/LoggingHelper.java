/*
 * Reads and changes the live log4j configuration rather than stored data. `read` builds a
 * `Logging` from the root logger's level, its file appenders, the `DataSource` statement-logging
 * flag and the levels of two Artemis loggers. `update` pushes a `Logging`'s flags back into those
 * same places. `create` and `delete` return false, and the frequency metric is null.
 */
package com.pelreren.jss.objects.system.logging;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.io.File;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggingHelper extends CRUDHelper<Logging> {

	private static Logger jamfLog = Logger.getLogger(LoggingHelper.class);

	private static final String ARTEMIS_SERVER_LOGGER = "org.apache.activemq.artemis.core";

	private static final String ARTEMIS_JMS_LOGGER = "org.apache.activemq.artemis.jms";
	public LoggingHelper()
	{
		super(new Logging());
	}

	@Override
	protected boolean create(Logging object){
		return false;
	}

	/**
	 * The id is ignored, because the state comes entirely from the running loggers.
	 */
	@Override
	protected Logging read(int id) {
		
		Logging logging = new Logging();
		
		try {
			Logger logger = Logger.getRootLogger();
			if(logger != null){

				// True only when the root level is exactly DEBUG. A null level throws here and is
				// caught below, leaving the remaining fields at their defaults.
				logging.setDebug(logger.getLevel().equals(Level.DEBUG));

				
				Enumeration<Appender> e = Logger.getRootLogger().getAllAppenders();
				while (e.hasMoreElements()){
				    Appender app = e.nextElement();
				    // If several file appenders exist, the last one enumerated wins.
				    if (app instanceof FileAppender) {
						logging.setLogFile(new File(((FileAppender) app).getFile()));
				    }
				}
				
			} else {
				jamfLog.debug("Logger was null");
			}

			logging.setLogStatements(DataSource.isLogStatements());

			// Either Artemis logger at DEBUG counts. A logger with no level of its own returns
			// null from `getLevel`, which compares as not DEBUG.
			boolean debugQueue = Level.DEBUG.equals(Logger.getLogger(ARTEMIS_SERVER_LOGGER).getLevel())
					|| Level.DEBUG.equals(Logger.getLogger(ARTEMIS_JMS_LOGGER).getLevel());
			logging.setDebugMessageQueue(debugQueue);

		} catch(Exception e){
			// Any failure is only logged, and the partly filled `Logging` is still returned.
			jamfLog.error("Could not read logger.");
		}
		
		return logging;
	}

	@Override
	protected boolean update(Logging logging){				
		// Turning debug off sets INFO, not whatever level was in effect before.
		if(logging.isDebug()){
			jamfLog.info("Turning debug mode on.");
			Logger.getRootLogger().setLevel(Level.DEBUG);
		} else {
			jamfLog.info("Turning debug mode off.");
			Logger.getRootLogger().setLevel(Level.INFO);
		}
		// Statement logging is toggled through `DataSource`, and `read` reads the same flag back.
		DataSource.toggleStatementLogging(logging.isLogStatements());

		// debug logging for ActiveMQ is turned off by changing its log level to warn.
		if (logging.isDebugMessageQueue()) {
			jamfLog.info("Turning debug mode on for the message queue.");

			Logger.getLogger(ARTEMIS_SERVER_LOGGER).setLevel(Level.DEBUG);
			Logger.getLogger(ARTEMIS_JMS_LOGGER).setLevel(Level.DEBUG);
		} else {
			jamfLog.info("Turning debug mode off for the message queue.");

			// Setting WARN explicitly makes a later `read` report message-queue debugging as off.
			Logger.getLogger(ARTEMIS_SERVER_LOGGER).setLevel(Level.WARN);
			Logger.getLogger(ARTEMIS_JMS_LOGGER).setLevel(Level.WARN);
		}

		// Always reports success; failures thrown above propagate instead.
		return true;
	}

	@Override
	protected boolean delete(Logging object) {
		return false;
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() {
		return null;
	}	
}
