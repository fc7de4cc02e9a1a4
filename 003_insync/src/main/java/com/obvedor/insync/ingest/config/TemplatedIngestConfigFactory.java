/*
 * Creates TemplatedIngestConfig instances that share the injected evaluator and context. It
 * registers itself as their factory, which lets Builder.copyOf cast it back. Loading from a path
 * delegates parsing to IngestConfigFactory, then wraps the result.
 */
package com.obvedor.insync.ingest.config;

import com.google.inject.Inject;
import com.obvedor.insync.ingest.templating.TemplateStringEvaluator;

import java.nio.file.Path;

import org.apache.commons.configuration.HierarchicalConfiguration;

public class TemplatedIngestConfigFactory implements ConfigFactory<TemplatedIngestConfig> {

	private TemplateStringEvaluator evaluator;
	private IngestConfigFactory ingestConfigFactory;
	private ConfigTemplatingContext context;

	@Inject
	public TemplatedIngestConfigFactory(
			TemplateStringEvaluator evaluator,
			IngestConfigFactory ingestConfigFactory,
			ConfigTemplatingContext context) {
		this.evaluator = evaluator;
		this.ingestConfigFactory = ingestConfigFactory;
		this.context = context;
	}

	@Override
	public TemplatedIngestConfig create(HierarchicalConfiguration baseConfig) {
		return TemplatedIngestConfig.builder()
				.setFactory(this)
				.setBaseConfig(baseConfig)
				.setEvaluator(this.evaluator)
				.setContext(this.context)
				.build();
	}

	public TemplatedIngestConfig create(Path path) {
		IngestConfig config = this.ingestConfigFactory.create(path);
		// Only the base configuration of the plain config is kept.
		return this.create(config.baseConfig());
	}

	@Override
	public TemplatedIngestConfig create(TemplatedIngestConfig of) {
		// Copies the given config's own evaluator, context and factory, not this factory's.
		return TemplatedIngestConfig.of(of).build();
	}
}
