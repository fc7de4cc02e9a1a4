package com.obvedor.insync.ingest.logging;

import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.di.Setting;

import java.io.StringWriter;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class PipeLogConfiguration {
	
	public static void configure(InterpolatedIngestConfig config, StringWriter writer) {
		writer.getBuffer().setLength(0);
		
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration logConfig = ctx.getConfiguration();

		Optional<String> pattern = Optional.ofNullable(
			config.getString(Setting.LOG_PATTERN.getPath()));
		
		PatternLayout layout = PatternLayout.newBuilder()
			.withPattern(pattern.orElse("%d [%p|%c] %m%n"))
			.build();
		
		Appender appender = WriterAppender.createAppender(layout, null, writer, "pipeLog", false, true);
		appender.start();
		logConfig.getRootLogger().addAppender(appender, Level.DEBUG, null);	
	}
	
}
