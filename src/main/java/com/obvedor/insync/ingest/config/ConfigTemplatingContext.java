/*
 * Keeps the named values that configuration templates render with in a map fixed at build time;
 * builder() starts empty and of(context) starts from another context's entries, so set can add or
 * replace keys and build a new context without altering the old one.
 */
package com.obvedor.insync.ingest.config;

import com.obvedor.insync.ingest.templating.TemplatingContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The values a configuration's templated strings are rendered with. It is immutable: a new
 * context is built from an existing one with {@link #of(ConfigTemplatingContext)}.
 */
public class ConfigTemplatingContext implements TemplatingContext {

	private final Map<String, Object> map;

	protected ConfigTemplatingContext(Builder builder) {
		// Copies the builder's map before wrapping it, so later set calls on the same builder
		// cannot change a context already built.
		this.map = Collections.unmodifiableMap(new HashMap<>(builder.map));
	}

	public static Builder builder() {
		return new Builder();
	}

	public static Builder of(ConfigTemplatingContext context) {
		return new Builder().putAll(context.getMap());
	}

	public static class Builder {
		private final Map<String, Object> map = new HashMap<>();

		public Builder set(String key, Object value) {
			map.put(key, value);
			return this;
		}

		private Builder putAll(Map<String, Object> values) {
			map.putAll(values);
			return this;
		}

		public ConfigTemplatingContext build() {
			return new ConfigTemplatingContext(this);
		}
	}

	@Override
	public Map<String, Object> getMap() {
		return map;
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConfigTemplatingContext && map.equals(((ConfigTemplatingContext) obj).map);
	}

}
