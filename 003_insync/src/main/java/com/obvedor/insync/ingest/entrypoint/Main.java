/*
 * Starts the ingester from the command line, using the first argument as the config file path. A
 * first injector builds the config factory, which parses that file. A second injector is then
 * built from the parsed config and the file's directory, and it supplies the application that is
 * run.
 */
package com.obvedor.insync.ingest.entrypoint;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.obvedor.insync.ingest.application.IngestApplication;
import com.obvedor.insync.ingest.config.TemplatedIngestConfig;
import com.obvedor.insync.ingest.config.TemplatedIngestConfigFactory;
import com.obvedor.insync.ingest.di.ConfigModule;
import com.obvedor.insync.ingest.di.IngesterModule;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

public class Main {

    public static void main(String[] args) {
        Logger logger = Logger.getRootLogger();
        String configPath;
        try {
            // With no argument this throws IndexOutOfBoundsException, which is logged as an error,
            // and main returns without building anything.
            configPath = args[0];
        } catch (IndexOutOfBoundsException e) {
            logger.error(new Exception("Please provide a config!", e));
            return;
        }

        ConfigModule confModule = new ConfigModule();

        Injector configInjector = Guice.createInjector(confModule);

        TemplatedIngestConfigFactory confFactory = configInjector.getInstance(TemplatedIngestConfigFactory.class);
        TemplatedIngestConfig config = confFactory.create(Paths.get(configPath));
        // This is the absolute parent directory of the config file: for "conf/ingest.json" run
        // from /opt it is /opt/conf.
        Path rootPath = Paths.get(configPath).toAbsolutePath().getParent();

        IngesterModule ingestModule = new IngesterModule(config, rootPath);

        // The second injector needs the parsed config, so it can only be created after the first
        // one has done its work.
        IngestApplication app = Guice.createInjector(ingestModule).getInstance(IngestApplication.class);
        app.run();
    }

}
