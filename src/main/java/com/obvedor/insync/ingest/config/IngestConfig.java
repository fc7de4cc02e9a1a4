package com.obvedor.insync.ingest.config;

import com.google.inject.Inject;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * Configuration class.
 *
 * Plain ingest config without any templating of its own.
 */
public class IngestConfig extends AbstractIngestConfig<IngestConfig> {
    /**
     * The injected factory wraps every sub-configuration returned by configurationAt and
     * configurationsAt as IngestConfig.
     */
    @Inject
    public IngestConfig(HierarchicalConfiguration baseConfig, IngestConfigFactory factory) {
        super(baseConfig, factory);
    }
}
