package com.obvedor.insync.ingest.ingester;

import com.google.inject.Inject;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.obvedor.insync.ingest.config.TemplatedIngestConfig;
import com.obvedor.insync.ingest.di.ErrorHandler;
import com.obvedor.insync.ingest.di.IngestConfig;
import com.obvedor.insync.ingest.di.IngestScope;
import com.obvedor.insync.ingest.di.IngesterConfig;
import com.obvedor.insync.ingest.di.Scope;
import com.obvedor.insync.ingest.di.SuccessHandler;
import com.obvedor.insync.ingest.exception.CheckedIngestException;
import com.obvedor.insync.ingest.handler.IngestHandler;
import com.obvedor.insync.ingest.incubator.Incubator;
import com.obvedor.insync.ingest.ingest.Ingest;
import com.obvedor.insync.ingest.ingest.IngestsService;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
import com.obvedor.insync.ingest.logging.IngestLoggerServiceFactory;
import com.obvedor.insync.ingest.structure.FolderStructureCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * Incubates and handles all available ingests.
 */
public class Ingester {

    private IngestsService ingestsService;
    private FolderStructureCreator structureCreator;
    private Provider<IngestHandler> handlerProvider;
    private Provider<IngestHandler> successHandlerProvider;
    private Provider<IngestHandler> errorHandlerProvider;
    private IngestLoggerServiceFactory loggerFactory;
    private TemplatedIngestConfig config;
    private Incubator incubator;
    private IO io;
    private Scope scope;

    /**
     * Constructs an {@link Ingester}.
     * 
     * @param ingestsService         Ingests service which provides scanned ingests
     * @param incubator              Incubator to move ingested files to the incubator for staging
     * @param io                     IO
     * @param structureCreator       Creates the folder structure for the ingester
     * @param handlerProvider        Default ingest handler
     * @param loggerFactory          Ingest logger service factory
     * @param successHandlerProvider Ingest handler for handlers that have completed with success
     * @param errorHandlerProvider   Ingest handler for errorred ingests
     * @param scope                  Ingest scope (dependency injection)
     * @param config                 This ingester's configuration
     */
    @Inject
    public Ingester(IngestsService ingestsService, Incubator incubator, IO io,
            FolderStructureCreator structureCreator,
            Provider<IngestHandler> handlerProvider,
            IngestLoggerServiceFactory loggerFactory,
            @SuccessHandler Provider<IngestHandler> successHandlerProvider,
            @ErrorHandler Provider<IngestHandler> errorHandlerProvider,
            @IngestScope Scope scope, @IngesterConfig TemplatedIngestConfig config) {
        this.ingestsService = ingestsService;
        this.incubator = incubator;
        this.structureCreator = structureCreator;
        this.handlerProvider = handlerProvider;
        this.successHandlerProvider = successHandlerProvider;
        this.errorHandlerProvider = errorHandlerProvider;
        this.loggerFactory = loggerFactory;
        this.scope = scope;
        this.io = io;
        this.config = config;
    }

    /**
     * Specific {@link TemplatedIngestConfig} for this {@link Ingester}.
     * 
     * @return This ingester's configuration
     */
    public TemplatedIngestConfig getConfig() {
        return config;
    }

    /**
     * Runs the ingester
     * 
     * @throws CheckedIngestException
     */
    public void run() throws CheckedIngestException {

        // The folder structure is created before ingests are scanned or incubated.
        structureCreator.create();

        List<Ingest> ingests = ingestsService.getIngests();

        List<Ingest> incubatedIngests = new ArrayList<Ingest>();
        // First incubate all ingests.
        for (Ingest ingest : ingests) {
            incubatedIngests.add(incubator.incubate(ingest));
        }

        for (Ingest ingest : incubatedIngests) {

            // Each ingest gets a fresh scope. The seeds must follow enter() and precede the
            // provider calls, so the handlers resolve this ingest's config, ingest and logger.
            scope.enter();

            scope.seed(Key.get(TemplatedIngestConfig.class, IngestConfig.class), ingest.getConfig());

            scope.seed(Key.get(Ingest.class), ingest);

            IngestLoggerService ingestLoggerService = loggerFactory.create();
            scope.seed(Key.get(IngestLoggerService.class), ingestLoggerService);

            IngestHandler defaultHandler = handlerProvider.get();

            IngestHandler errorHandler = errorHandlerProvider.get();

            IngestHandler successHandler = successHandlerProvider.get();

            // The success handler runs only after the default handler returns. A
            // CheckedIngestException from either handler sends the ingest to the error handler. An
            // exception from the error handler leaves run, and later ingests are not handled.
            try {

                Ingest handled = defaultHandler.handle(ingest);
                successHandler.handle(handled);

            } catch (CheckedIngestException e) {
                errorHandler.handle(ingest);
            } finally {
                // Delete log file.
                io.delete(ingestLoggerService.getOutputFile());
                // Delete ingest file.
                io.delete(ingest.getPath());
                scope.exit();
            }

        }

    }

}
