/*
 * Builds an Ingest by reading the document from a temporary file and deriving a config for that
 * one ingest, whose templating context adds the new state and JSON path lookups over the document.
 */
package com.obvedor.insync.ingest.ingest;

import com.google.inject.Inject;
import com.obvedor.insync.ingest.config.ConfigTemplatingContext;
import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.state.IngestState;
import com.obvedor.insync.ingest.templating.JsonPathTemplateFunctionFactory;

import java.io.IOException;
import java.nio.file.Path;

public class IngestFactory {
    private IO io;

    private JsonPathTemplateFunctionFactory jsonFnFactory;

    @Inject
    public IngestFactory(IO io, JsonPathTemplateFunctionFactory jsonFnFactory) {
        this.io = io;
        this.jsonFnFactory = jsonFnFactory;
    }

    /**
     * Constructs new Ingest from the document at the temporary path.
     */
    public Ingest create(InterpolatedIngestConfig ingestConfig, Path originalPath, Path temporaryPath) throws IOException {
        // The state is keyed by the original path, while the document is read from the temporary
        // path and the Ingest keeps that temporary path.
        IngestState state = IngestState.builder(originalPath).build();
        String ingestDocument = this.io.readFileToString(temporaryPath);

        // Starts from the incoming context and adds "state" and "jsonPath" entries, so config
        // templates for this ingest can refer to both.
        ConfigTemplatingContext newContext = ConfigTemplatingContext.of(ingestConfig.getContext()).set("state", state).set("jsonPath", this.jsonFnFactory.create(ingestDocument)).build();

        // A new config is built from the given one with the extended context set on it.
        InterpolatedIngestConfig newConfig = InterpolatedIngestConfig.builder().copyOf(ingestConfig).setContext(newContext).build();

        return new Ingest(newConfig, state, ingestDocument, temporaryPath);
    }
}
