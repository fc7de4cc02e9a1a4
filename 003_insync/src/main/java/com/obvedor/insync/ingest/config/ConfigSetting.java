/*
 * Concrete setting with all behaviour inherited; the package-private constructor limits creation
 * to this package.
 */
package com.obvedor.insync.ingest.config;

import com.obvedor.insync.ingest.util.PathUtils;

public class ConfigSetting extends AbstractConfigSetting
{
	ConfigSetting(TemplatedIngestConfig config, String path, PathUtils pathUtils)
	{
		super(config, path, pathUtils);
	}

}
