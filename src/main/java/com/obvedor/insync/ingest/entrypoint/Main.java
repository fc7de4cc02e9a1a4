/*
 * Starts the ingest program: it reads build info from a bundled properties file, sets up console
 * logging at INFO, loads the config named by the first argument, then builds the application with
 * Guice and runs it. The order matters, because a first injector must parse the config before the
 * application module can be built from that config and its directory. Each failure along the way
 * is logged or printed and ends main by returning, so nothing is thrown to the caller.
 */
package com.obvedor.insync.ingest.entrypoint;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.obvedor.insync.ingest.application.IngestApplication;
import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.config.InterpolatedIngestConfigFactory;
import com.obvedor.insync.ingest.di.ConfigModule;
import com.obvedor.insync.ingest.di.IngestApplicationModule;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.logging.LogConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public class Main {
    /**
     * Reads version data packaged at /META-INF/build.properties on the classpath;
     * try-with-resources closes the stream even if parsing fails.
     */
    private static Properties loadProperties() throws IOException {
        Properties props = new Properties();
        try (InputStream stream = Main.class.getResourceAsStream("/META-INF/build.properties")) {
            props.load(stream);
        }
        return props;
    }

    /**
     * Starts the ingest application.
     * 
     * @param args
     *            String[] arguments passed to the program at startup; the first one is the path
     *            to the configuration file
     */
    public static void main(String[] args) {
        Properties props;

        // Logging is not configured yet, so a failure here can only go to standard error before
        // main returns.
        try {
            props = loadProperties();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Prepare logging defaults
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        
        // Create appender
        AppenderComponentBuilder consoleAppender = builder.newAppender("stdout", "Console");
        
        // Create layout
        LayoutComponentBuilder standardLayout = builder.newLayout("PatternLayout");
        // Each line shows the timestamp, level, logger name, message and a line break.
        standardLayout.addAttribute("pattern", "%d [%p|%c] %m%n");

        // Apply layout
        consoleAppender.add(standardLayout);

        builder.add(consoleAppender);

        // Create logger
        RootLoggerComponentBuilder rootLoggerBuilder = builder.newRootLogger(Level.INFO);
        // The reference name must match the "stdout" appender created above, or the root logger
        // would have no output.
        rootLoggerBuilder.add(builder.newAppenderRef("stdout"));

        // Add root logger
        builder.add(rootLoggerBuilder);

        // Initialize logging configuration
        Configurator.initialize(builder.build());

        // Initialize logger
        Logger logger = LogManager.getLogger(Main.class);

        logger.info("Starting insync-ingest version " + props.getProperty("version") + "-" + props.getProperty("release"));

        // Get configuration argument
        String configPath;

        // With no arguments, args[0] throws ArrayIndexOutOfBoundsException, a subclass of
        // IndexOutOfBoundsException, so this catch handles it.
        try {
            configPath = args[0];
        } catch (IndexOutOfBoundsException e) {
            logger.error("Please provide path to a configuration as argument.", e);
            return;
        }

        // A separate injector holding only the config module is needed because the application
        // module takes the parsed config as a constructor argument.
        ConfigModule confModule = new ConfigModule();
        Injector configInjector = Guice.createInjector(confModule);
        InterpolatedIngestConfigFactory confFactory = configInjector.getInstance(InterpolatedIngestConfigFactory.class);

        // Parsing the config could fail
        InterpolatedIngestConfig config = null;

        try {
            config = confFactory.create(Paths.get(configPath));
        } catch (IngestException e) {
            logger.error("Could not load config from " + configPath, e);
            return;
        }

        // The directory containing the config file serves as root path
        Path rootPath = Paths.get(configPath).toAbsolutePath().getParent();

        // Runs only once the config is loaded, since it takes both the config and the root path;
        // messages before this use the console defaults set above.
        LogConfiguration.configure(rootPath, config);

        logger.info("Loaded configuration from " + configPath + ", starting application.");
        IngestApplicationModule ingestModule = new IngestApplicationModule(config, rootPath);
        Guice.createInjector(ingestModule);
        IngestApplication app = Guice.createInjector(ingestModule).getInstance(IngestApplication.class);

        // Any exception from the run is logged rather than rethrown, and main then returns.
        try {
            app.run();
        } catch (Exception e) {
            logger.error("Encountered a fatal error", e);
        }
    }
}
