/*
 * Configuration view that runs its string values through a template evaluator before returning
 * them. Each instance pairs a base HierarchicalConfiguration with a TemplateStringEvaluator and a
 * ConfigTemplatingContext. getString and getStrings render raw values against that context.
 * configurationAt and configurationsAt rewrap the parent's sub-configurations, so children keep
 * the same evaluator, context and factory. Instances are made through the nested Builder, either
 * fresh, as a copy of another instance, or from any Config's base settings.
 */
package com.obvedor.insync.ingest.config;

import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.templating.TemplateStringEvaluator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;

public class InterpolatedIngestConfig extends AbstractIngestConfig<InterpolatedIngestConfig> {

	private TemplateStringEvaluator evaluator;
	private ConfigTemplatingContext context;

	protected InterpolatedIngestConfig(Builder builder) {
		super(builder.getBaseConfig(), builder.getFactory());
		this.evaluator = builder.getEvaluator();
		this.context = builder.getContext();
	}

	public static Builder builder() {
		return new InterpolatedIngestConfig.Builder();
	}

	/**
	 * Starts from all four parts of the given config; setters called afterwards replace single
	 * parts, as configurationAt does with the base.
	 */
	public static Builder of(InterpolatedIngestConfig config) {
		return new InterpolatedIngestConfig.Builder().copyOf(config);
	}

	/**
	 * Takes only the base settings; the context falls back to the builder default, and evaluator
	 * and factory stay null until set.
	 */
	public static Builder of(Config<?> config) {
		return new InterpolatedIngestConfig.Builder().setBaseConfig(config.baseConfig());
	}

	public static class Builder {
		private HierarchicalConfiguration baseConfig = new HierarchicalConfiguration();
		private ConfigTemplatingContext context = ConfigTemplatingContext.builder().build();
		private TemplateStringEvaluator evaluator;
		private InterpolatedIngestConfigFactory factory;

		public Builder copyOf(InterpolatedIngestConfig config) {
			this.baseConfig = config.baseConfig();
			this.context = config.getContext();
			this.evaluator = config.evaluator;
			// Throws ClassCastException if the source's factory is some other ConfigFactory type.
			this.factory = (InterpolatedIngestConfigFactory) config.factory;
			return this;
		}

		public Builder setBaseConfig(HierarchicalConfiguration baseConfig) {
			this.baseConfig = baseConfig;
			return this;
		}

		public Builder setFactory(InterpolatedIngestConfigFactory factory) {
			this.factory = factory;
			return this;
		}

		public Builder setContext(ConfigTemplatingContext context) {
			this.context = context;
			return this;
		}

		public Builder setEvaluator(TemplateStringEvaluator evaluator) {
			this.evaluator = evaluator;
			return this;
		}

		public InterpolatedIngestConfig build() {
			return new InterpolatedIngestConfig(this);
		}

		public HierarchicalConfiguration getBaseConfig() {
			return baseConfig;
		}

		public ConfigTemplatingContext getContext() {
			return context;
		}

		public TemplateStringEvaluator getEvaluator() {
			return evaluator;
		}

		public InterpolatedIngestConfigFactory getFactory() {
			return factory;
		}

	}

	public ConfigTemplatingContext getContext() {
		return context;
	}

	@Override
	public String getString(String key) {
		String val = super.getString(key);
		// A missing key comes back as null without touching the evaluator.
		if (val == null)
			return null;
		// Needs a non-null evaluator, which a builder has only after setEvaluator or copyOf.
		return evaluator.render(val, context);
	}

	@Override
	public List<String> getStrings(String key) {
		List<String> strings = super.getStrings(key);
		List<String> newStrings = new ArrayList<>();
		for (String val : strings) {
			newStrings.add(evaluator.render(val, context));
		}
		return newStrings;
	}

	@Override
	public InterpolatedIngestConfig configurationAt(String key) throws IngestException {
		InterpolatedIngestConfig config = super.configurationAt(key);
		// The parent lookup supplies only the sub-tree; rebuilding from this instance carries over
		// its evaluator, context and factory.
		return of(this).setBaseConfig(config.baseConfig()).build();
	}

	@Override
	public List<InterpolatedIngestConfig> configurationsAt(String key) throws IngestException {
		List<InterpolatedIngestConfig> configs = super.configurationsAt(key);
		List<InterpolatedIngestConfig> newConfigs = new ArrayList<>();
		for (InterpolatedIngestConfig c : configs) {
			newConfigs.add(of(this).setBaseConfig(c.baseConfig()).build());
		}
		return newConfigs;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Mixes the context into the parent's hash, using 0 for a null context, to match equals
		// below; the evaluator takes part in neither.
		result = prime * result + ((context == null) ? 0 : context.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		InterpolatedIngestConfig other = (InterpolatedIngestConfig) obj;
		if (context == null) {
			if (other.context != null)
				return false;
		} else if (!context.equals(other.context))
			return false;
		return true;
	}

}
