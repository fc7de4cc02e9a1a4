/*
 * Creates InterpolatedIngestConfig instances bound to one injected evaluator and templating
 * context. A HierarchicalConfiguration is wrapped directly. A file path is first loaded through
 * IngestConfigFactory, and its base settings are wrapped the same way. An existing instance is
 * copied.
 */
package com.obvedor.insync.ingest.config;

import com.google.inject.Inject;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.templating.TemplateStringEvaluator;

import java.nio.file.Path;

import org.apache.commons.configuration.HierarchicalConfiguration;

public class InterpolatedIngestConfigFactory implements ConfigFactory<InterpolatedIngestConfig> {

	private TemplateStringEvaluator evaluator;
	private IngestConfigFactory ingestConfigFactory;
	private ConfigTemplatingContext context;

	@Inject
	public InterpolatedIngestConfigFactory(TemplateStringEvaluator evaluator, IngestConfigFactory ingestConfigFactory, ConfigTemplatingContext context) {
		this.evaluator = evaluator;
		this.ingestConfigFactory = ingestConfigFactory;
		this.context = context;
	}

	@Override
	public InterpolatedIngestConfig create(HierarchicalConfiguration baseConfig) {
		return InterpolatedIngestConfig
				.builder()
				.setFactory(this)
				.setBaseConfig(baseConfig)
				.setEvaluator(evaluator)
				.setContext(context)
				.build();
	}

	public InterpolatedIngestConfig create(Path path) throws IngestException {
		IngestConfig config = ingestConfigFactory.create(path);
		return create(config.baseConfig());
	}

	@Override
	public InterpolatedIngestConfig create(InterpolatedIngestConfig of) {
		// Copies the given instance as it is, keeping its own evaluator and context rather than
		// this factory's.
		return InterpolatedIngestConfig.of(of).build();
	}

}
