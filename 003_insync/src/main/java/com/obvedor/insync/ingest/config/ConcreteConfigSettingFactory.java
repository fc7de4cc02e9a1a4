/*
 * Turns a Setting into a ConfigSetting by taking the TemplatedIngestConfig bound under the
 * setting's binding annotation and pairing it with the setting's path.
 */
package com.obvedor.insync.ingest.config;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.obvedor.insync.ingest.di.Setting;
import com.obvedor.insync.ingest.util.PathUtils;

public class ConcreteConfigSettingFactory implements ConfigSettingFactory
{
	private Injector injector;
	private PathUtils pathUtils;
	
	@Inject
	public ConcreteConfigSettingFactory(Injector injector, PathUtils pathUtils)
	{
		this.injector = injector;
		this.pathUtils = pathUtils;
	}
	
	public ConfigSetting create(Setting setting)
	{
		// The config is fetched from the injector on every create call rather than once at
		// construction.
		TemplatedIngestConfig config = injector.getInstance(
				Key.get(TemplatedIngestConfig.class, 
						setting.getConfigBinding()));
		return new ConfigSetting(config, setting.getPath(), pathUtils);
	}
}
