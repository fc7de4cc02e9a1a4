package com.obvedor.insync.ingest.ingest;

import com.google.inject.Inject;
import com.obvedor.insync.ingest.config.TemplatedIngestConfig;
import com.obvedor.insync.ingest.di.IngesterConfig;
import com.obvedor.insync.ingest.ingester.IngestScanner;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans for ingests and creates them.
 */
public class IngestsService {

    private IngestScanner scanner;
    private IngestFactory ingestFactory;
    private TemplatedIngestConfig config;

    /**
     * Constructs an {@link IngestsService}.
     * 
     * @param scanner       Scans the ingest directory for new ingests.
     * @param ingestFactory Creates ingests and adds context to them
     * @param config        TemplatedIngestConfig setting
     */
    @Inject
    public IngestsService(IngestScanner scanner, IngestFactory ingestFactory, @IngesterConfig TemplatedIngestConfig config) {
        this.scanner = scanner;
        this.ingestFactory = ingestFactory;
        this.config = config;
    }

    /**
     * Gets the currently available ingests.
     * 
     * @return A list of Ingests, possibily empty.
     */
    public List<Ingest> getIngests() {
        List<Path> ingestPaths = scanner.scan();
        List<Ingest> ingests = new ArrayList<Ingest>();
        for (Path p : ingestPaths) {
            ingests.add(ingestFactory.create(config, p));
        }

        return ingests;
    }

}
