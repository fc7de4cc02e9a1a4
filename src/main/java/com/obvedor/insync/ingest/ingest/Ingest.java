/*
 * Holds one ingest's working data: its config, the state that is replaced as tasks run, the
 * document text and the path it was read from. Config and state have setters; document and path
 * are fixed when the object is built.
 */
package com.obvedor.insync.ingest.ingest;

import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.state.IngestState;

import java.nio.file.Path;

public class Ingest {
    private InterpolatedIngestConfig config;

    private IngestState state;

    /**
     * The factory passes the temporary file path here, while the original path goes into the
     * state.
     */
    private Path path;

    private String document;

    // use IngestFactory
    protected Ingest(InterpolatedIngestConfig config, IngestState state, String document, Path path) {
        this.config = config;
        this.state = state;
        this.document = document;
        this.path = path;
    }

    public InterpolatedIngestConfig getConfig() {
        return this.config;
    }

    public void setConfig(InterpolatedIngestConfig config) {
        this.config = config;
    }

    public IngestState getState() {
        return this.state;
    }

    public void setState(IngestState state) {
        this.state = state;
    }

    public String getDocument() {
        return this.document;
    }

    public Path getPath() {
        return this.path;
    }
}
