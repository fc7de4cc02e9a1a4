/*
 * Builds a ConfigSetting for a Setting. It asks the Guice injector for the
 * InterpolatedIngestConfig bound under that setting's config binding annotation, then pairs that
 * config with the setting's path and the shared PathUtils. The config is looked up on every create
 * call, not at construction.
 */
package com.obvedor.insync.ingest.config;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.obvedor.insync.ingest.di.Setting;
import com.obvedor.insync.ingest.util.PathUtils;

/**
 * See {@link ConfigSettingFactory} for details.
 */
public class ConcreteConfigSettingFactory implements ConfigSettingFactory {

    private Injector injector;
    private PathUtils pathUtils;

    @Inject
    public ConcreteConfigSettingFactory(Injector injector, PathUtils pathUtils) {
        this.injector = injector;
        this.pathUtils = pathUtils;
    }

    @Override
    public ConfigSetting create(Setting setting) {
        InterpolatedIngestConfig config = injector.getInstance(Key.get(InterpolatedIngestConfig.class, setting.getConfigBinding()));
        return new ConfigSetting(config, setting.getPath(), pathUtils);
    }
}
