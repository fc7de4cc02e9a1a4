package com.obvedor.insync.ingest.config;

import com.obvedor.insync.ingest.di.Setting;

/**
 * Used to create ConfigSettings from a {@link Setting}
 * from within some configuration.
 *
 */
public interface ConfigSettingFactory {
    /**
     * Create a ConfigSetting for the given setting.
     *
     * @param setting Object describing the setting to be processed.
     * @return A config setting.
     */
    ConfigSetting create(Setting setting);
}
