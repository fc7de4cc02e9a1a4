/*
 * Wraps a commons-configuration hierarchical tree and switches its keys to XPath syntax. Sub-trees
 * are wrapped into T through the factory, so navigating a config yields more configs of the same
 * type.
 */
package com.obvedor.insync.ingest.config;

import com.obvedor.insync.ingest.exception.UncheckedIngestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.tree.xpath.XPathExpressionEngine;

public class AbstractIngestConfig<T extends Config<T>> implements Config<T>
{
	private HierarchicalConfiguration baseConfig;
	protected ConfigFactory<T> factory;

	public AbstractIngestConfig(HierarchicalConfiguration baseConfig, ConfigFactory<T> factory)
	{
		this.baseConfig = baseConfig;
		this.baseConfig.setExpressionEngine(new XPathExpressionEngine()); //Magic that makes XML work like usual XPath.
		this.baseConfig.setDelimiterParsingDisabled(true); //Disable parsing strings for arrays - arrays are handled differently in this case.
		this.factory = factory;
	}


	@Override
	public String getString(String key)
	{
		return baseConfig.getString(key);
	}

	@Override
	public List<String> getStrings(String key)
	{
		// Since delimiter parsing is off, a value such as "a,b" stays one element, and several
		// elements come only from repeated nodes.
		String strings[] = baseConfig.getStringArray(key);
		return new ArrayList<>(Arrays.asList(strings)); //Make resizable so modification and add is permitted.
	}

	@Override
	public T configurationAt(String key)
	{
		HierarchicalConfiguration childConfig;

		try
		{
			// Commons-configuration throws IllegalArgumentException here when the key matches no
			// node or more than one node.
			childConfig = baseConfig.configurationAt(key);

		}
		catch(IllegalArgumentException iae)
		{
			// Rethrown with the offending key attached.
			throw new UncheckedIngestException(ConfigExceptionType.CONFIG_ERROR)
			.set("key", key);
		}

		return factory.create(childConfig);
	}

	public List<T> configurationsAt(String key)
	{
		List<T> configs = new ArrayList<>();
		// Yields one sub-tree per matching node, and an empty list when nothing matches.
		List<HierarchicalConfiguration> xmlConfigs = baseConfig.configurationsAt(key);

		for(HierarchicalConfiguration xmlConfig : xmlConfigs)
		{
			configs.add(factory.create(xmlConfig));
		}

		return configs;
	}

	@Override
	public HierarchicalConfiguration baseConfig()
	{
		return baseConfig;
	}

	@Override
	public boolean contains(String key)
	{
		try
		{
			// True when the key holds a value, or when it names exactly one non-empty sub-tree; a
			// key that matches no node, or several non-value nodes, ends in false.
			return baseConfig.containsKey(key) || !baseConfig.configurationAt(key).isEmpty();
		}
		catch(IllegalArgumentException e)
		{
			// No single node at the provided key.
			return false;
		}
	}
}
