/*
 * Builds a config wrapper either from a raw Apache Commons hierarchy or from an existing wrapper.
 */
package com.obvedor.insync.ingest.config;

import org.apache.commons.configuration.HierarchicalConfiguration;

public interface ConfigFactory<T extends Config<T>>
{
	public T create(HierarchicalConfiguration baseConfig);
	public T create(T config);
}
