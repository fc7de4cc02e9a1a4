package com.obvedor.insync.ingest.ingest;

import com.google.inject.Inject;
import com.obvedor.insync.ingest.config.TemplatedIngestConfig;
import com.obvedor.insync.ingest.state.IngestState;

import java.io.InputStream;
import java.nio.file.Path;

/**
 * An ingest, still to be made concrete.
 */
public class Ingest {

    private TemplatedIngestConfig config;
    private IngestState state;
    private InputStream ingestDocument;

    /**
     * Constructs an {@link Ingest}.
     * 
     * @param config         The configuration for this Ingest
     * @param state          Ingest state
     * @param ingestDocument Ingest document
     */
    @Inject
    protected Ingest(TemplatedIngestConfig config, IngestState state, InputStream ingestDocument) {
        this.config = config;
        this.state = state;
        this.ingestDocument = ingestDocument;
    }

    /**
     * Gets the ingest configuration.
     * 
     * @return The ingest configuration.
     */
    public TemplatedIngestConfig getConfig() {
        return config;
    }

    /**
     * Sets the ingest configuration.
     * 
     * @param config New configuration
     */
    public void setConfig(TemplatedIngestConfig config) {
        this.config = config;
    }

    /**
     * Gets the ingest state.
     * 
     * @return The ingest state.
     */
    public IngestState getState() {
        return state;
    }

    /**
     * Sets the ingest state.
     * 
     * @param state New state
     */
    public void setState(IngestState state) {
        this.state = state;
    }

    /**
     * Gets the ingest document.
     * 
     * @return The ingest document as an {@link InputStream}.
     */
    public InputStream getDocument() {
        return ingestDocument;
    }

    /**
     * Gets the ingest path.
     * 
     * @return The ingest path.
     */
    public Path getPath() {
        return state.getPath();
    }

}
