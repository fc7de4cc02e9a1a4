/*
 * Wraps a hierarchical configuration so that string values read through it are rendered by a
 * template evaluator against a templating context before they are returned. The nested Builder
 * collects the base configuration, context, evaluator and factory. The of(...) helpers seed the
 * Builder from an existing config. Sub-configurations picked by key are rebuilt with the parent's
 * evaluator, context and factory, so templating carries down the tree. Equality adds the context
 * to the parent's comparison.
 */
package com.obvedor.insync.ingest.config;

import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.templating.TemplateStringEvaluator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;

public class TemplatedIngestConfig extends AbstractIngestConfig<TemplatedIngestConfig> {

	public static class Builder {
		private HierarchicalConfiguration baseConfig = new HierarchicalConfiguration();
		/**
		 * Defaults to a context from a bare builder, so a config built without setContext still
		 * has a non-null context.
		 */
		private ConfigTemplatingContext context = ConfigTemplatingContext.builder().build();
		private TemplateStringEvaluator evaluator;
		private TemplatedIngestConfigFactory factory;

		public Builder copyOf(TemplatedIngestConfig config) {
			this.baseConfig = config.baseConfig();
			this.context = config.getContext();
			this.evaluator = config.evaluator;
			// The cast throws ClassCastException if the source config was made by a factory of
			// another type.
			this.factory = (TemplatedIngestConfigFactory) config.factory;
			return this;
		}

		public Builder setBaseConfig(HierarchicalConfiguration baseConfig) {
			this.baseConfig = baseConfig;
			return this;
		}

		public Builder setFactory(TemplatedIngestConfigFactory factory) {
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

		public TemplatedIngestConfig build() {
			return new TemplatedIngestConfig(this);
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

		public TemplatedIngestConfigFactory getFactory() {
			return factory;
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	public static Builder of(TemplatedIngestConfig config) {
		return builder()
				.copyOf(config);
	}

	/**
	 * Only the base configuration is copied, so evaluator and factory stay null and the context is
	 * the default. An evaluator must be set before getString or getStrings renders anything.
	 */
	public static Builder of(Config<?> config) {
		return builder()
				.setBaseConfig(config.baseConfig());
	}

	private TemplateStringEvaluator evaluator;
	private ConfigTemplatingContext context;

	protected TemplatedIngestConfig(Builder builder) {
		super(builder.getBaseConfig(), builder.getFactory());
		this.evaluator = builder.getEvaluator();
		this.context = builder.getContext();
	}

	public ConfigTemplatingContext getContext() {
		return context;
	}

	@Override
	public String getString(String key) {
		String val = super.getString(key);
		// A missing key yields null without calling the evaluator.
		if (val == null) {
			return null;
		}
		try {
			return this.evaluator.render(val, this.context);
		} catch (Exception e) {
			// Any exception from rendering, checked or unchecked, is wrapped with the key and the
			// raw unrendered value attached.
			throw new UncheckedIngestException(ConfigExceptionType.TEMPLATING_ERROR, e)
			.set("key", key)
			.set("val", val);
		}
	}

	@Override
	public List<String> getStrings(String key) {
		// Elements are rendered one by one in order into a new list, and the first failure aborts
		// the whole call.
		List<String> strings = super.getStrings(key);
		List<String> newStrings = new ArrayList<>();
		for (String val : strings) {
			try {
				newStrings.add(this.evaluator.render(val, this.context));
			} catch (UncheckedIngestException e) {
				throw new UncheckedIngestException(ConfigExceptionType.TEMPLATING_ERROR, e)
				.set("key", key)
				.set("val", val);
			}
		}
		return newStrings;
	}

	@Override
	public TemplatedIngestConfig configurationAt(String key) {
		TemplatedIngestConfig config = super.configurationAt(key);
		// The parent's result supplies only the subtree. Rebuilding from this copies the
		// evaluator, context and factory, so values under the key are still templated.
		return TemplatedIngestConfig.of(this)
				.setBaseConfig(config.baseConfig())
				.build();
	}

	@Override
	public List<TemplatedIngestConfig> configurationsAt(String key) {
		List<TemplatedIngestConfig> configs = super.configurationsAt(key);
		List<TemplatedIngestConfig> newConfigs = new ArrayList<>();
		for (TemplatedIngestConfig c : configs) {
			// Same rebuild per element, keeping the parent's order.
			newConfigs.add(TemplatedIngestConfig.of(this)
					.setBaseConfig(c.baseConfig())
					.build());
		}
		return newConfigs;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// The evaluator is left out, matching equals.
		int result = super.hashCode();
		result = prime * result + ((context == null) ? 0 : context.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		TemplatedIngestConfig other = (TemplatedIngestConfig) obj;
		// The evaluator is not compared, so configs differing only in evaluator are equal.
		if (context == null) {
			if (other.context != null) {
				return false;
			}
		} else if (!context.equals(other.context)) {
			return false;
		}
		return true;
	}

}
