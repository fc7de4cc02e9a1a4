/*
 * Read access to hierarchical configuration; T is the implementing type, so sub-configs come back
 * in the same wrapper.
 */
package com.obvedor.insync.ingest.config;

import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;

public interface Config<T>
{
	public String getString(String key);
	public List<String> getStrings(String key);
	public T configurationAt(String key);
	public List<T> configurationsAt(String key);
	public HierarchicalConfiguration baseConfig();
	public boolean contains(String key);
}
