package com.obvedor.insync.ingest.ingest;

import com.google.inject.Inject;
import com.obvedor.insync.ingest.config.ConfigTemplatingContext;
import com.obvedor.insync.ingest.config.TemplatedIngestConfig;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.state.IngestState;
import com.obvedor.insync.ingest.templating.JsonPathTemplateFunctionFactory;

import java.io.InputStream;
import java.nio.file.Path;

/**
 * Creates ingests and sets up their templating context.
 */
public class IngestFactory {

    private IO io;
    private JsonPathTemplateFunctionFactory jsonFnFactory;

    /**
     * Constructs an {@link IngestFactory}.
     * 
     * @param io            IO
     * @param jsonFnFactory JsonPath template functions factory
     */
    @Inject
    public IngestFactory(IO io, JsonPathTemplateFunctionFactory jsonFnFactory) {
        this.io = io;
        this.jsonFnFactory = jsonFnFactory;
    }

    /**
     * Creates an ingest with a context based on the given configuration.
     * 
     * @param ingestConfig IngestConfig
     * @param path         Path to ingest
     * 
     * @return An Ingest prepared through its context.
     */
    Ingest create(TemplatedIngestConfig ingestConfig, Path path) {

        IngestState state = IngestState.builder(path).build();

        InputStream ingestDocument = io.readFile(path);

        ConfigTemplatingContext newContext = ConfigTemplatingContext.of(ingestConfig.getContext())
                .set("state", state)
                .set("jsonPath", jsonFnFactory.create(ingestDocument))
                .build();

        TemplatedIngestConfig newConfig = TemplatedIngestConfig.builder().copyOf(ingestConfig)
                .setContext(newContext).build();

        return new Ingest(newConfig, state, ingestDocument);

    }

}
