package com.obvedor.insync.ingest.logging;

import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.di.Setting;

import java.nio.file.Path;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * Configuration of the Log4j logger by reading settings from given configuration
 */
public class LogConfiguration {
    /**
     * Configure logging from the given `config`; the configured log file
     * path is resolved against `rootPath`.
     */
    public static void configure(Path rootPath,
                                 InterpolatedIngestConfig config) {

        // An absolute LOG_FILE replaces rootPath and a relative one is appended to it. For
        // example, "logs/ingest.log" under "/opt/app" gives "/opt/app/logs/ingest.log".
        Optional<Path> path = Optional
                .ofNullable(config.getString(Setting.LOG_FILE.getPath()))
                .map(rootPath::resolve);
        Optional<String> pattern = Optional
                .ofNullable(config.getString(Setting.LOG_PATTERN.getPath()));
        // Level.getLevel returns null for an unknown name, which empties the Optional, so a
        // missing or unrecognized level becomes INFO.
        Level level = Optional
                .ofNullable(config.getString(Setting.LOG_LEVEL.getPath()))
                .map(Level::getLevel)
                .orElse(Level.INFO);

        // Configure Log4j
        ConfigurationBuilder<BuiltConfiguration> builder =
                ConfigurationBuilderFactory.newConfigurationBuilder();

        // Assign file appender if a path was found, else assign console appender.
        AppenderComponentBuilder appender = path
                .map(file -> {
                    // The appender is named "main" in both branches, and the root logger reference
                    // below must use the same name.
                    AppenderComponentBuilder appenderBuilder =
                            builder.newAppender("main", "File");

                    appenderBuilder.addAttribute("fileName", file.toString());
                    return appenderBuilder;
                })
                .orElseGet(() -> builder.newAppender("main", "Console"));

        // Create a standard layout with the found pattern or default pattern
        //  if no pattern was given.
        LayoutComponentBuilder standardLayout =
                builder.newLayout("PatternLayout");

        // The default pattern gives timestamp, level, logger name, message and line separator.
        standardLayout.addAttribute("pattern", pattern
                .orElse("%d [%p|%c] %m%n"));
		appender.add(standardLayout);
		
        builder.add(appender);

        // Create and configure rootLogger
        RootLoggerComponentBuilder rootLoggerBuilder =
                builder.newRootLogger(level);

        rootLoggerBuilder.add(builder.newAppenderRef("main"));
        // The built configuration replaces the running one as a whole, so appenders configured
        // earlier do not survive.
        builder.add(rootLoggerBuilder);

        // Reconfigure log based on set configuration
		Configurator.reconfigure(builder.build());
    }
}
