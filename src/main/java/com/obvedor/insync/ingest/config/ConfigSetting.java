package com.obvedor.insync.ingest.config;

import com.obvedor.insync.ingest.util.PathUtils;

/**
 * The config setting facade handles Exceptions and makes it
 * easier to pull back config values.
 *
 */
public class ConfigSetting extends AbstractConfigSetting {
    /**
     * The constructor is package-private, so instances come from ConcreteConfigSettingFactory.
     */
    ConfigSetting(InterpolatedIngestConfig config, String path, PathUtils pathUtils) {
        super(config, path, pathUtils);
    }
}
