package com.obvedor.insync.ingest.logging;

import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.di.Setting;

import java.io.StringWriter;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Sets up the logging configuration for this application.
 * <p>
 * Sets up the pipeLog appender.
 *
 */
public class PipeLogConfiguration {

	/**
	 * Configures the pipeline logging.
	 * 
	 * @param config
	 *            the configuration
	 * @param pipeLog
	 *            the writer to log to
	 */
	public static void configure(InterpolatedIngestConfig config, StringWriter pipeLog) {
		// Clear the StringWriter.
		pipeLog.getBuffer().setLength(0);

		// Setup the pipeLog StringWriter.
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration logConfig = ctx.getConfiguration();
		// A null LOG_PATTERN setting falls back to the default pattern below rather than failing.
		Optional<String> stringLayout = Optional.ofNullable(config.getString(Setting.LOG_PATTERN.getPath()));
		PatternLayout logPattern = PatternLayout.newBuilder().withPattern(stringLayout.orElse("%d [%p|%c] %m%n"))
				.build();
		// Exceptions from writing are ignored, so a failing writer never interrupts the logging
		// call.
		Appender appender = WriterAppender.createAppender(logPattern, null, pipeLog, "pipeLog", false, true);
		appender.start();
		// Attaching to the root logger captures output from every logger that inherits root's
		// appenders.
		logConfig.getRootLogger().addAppender(appender, null, null);
	}
}
