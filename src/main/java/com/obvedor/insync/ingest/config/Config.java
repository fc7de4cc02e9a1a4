package com.obvedor.insync.ingest.config;

import com.obvedor.insync.ingest.exception.IngestException;

import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * Defines base config interface.
 *
 */
public interface Config<T> {

    /**
     * Grabs string configuration data.
     *
     * @param key Key of data you are looking for.
     * @return String of config data.
     */
    String getString(String key);

    /**
     * Returns every value at the key, in order. AbstractIngestConfig returns an empty list, not
     * null, for a missing key.
     */
    List<String> getStrings(String key);

    /**
     * Grabs configuration data as a config object.
     *
     * @param key Key of data you are looking for.
     * @return IngestConfig object at key location.
     * @throws IngestException Thrown if an underlying
     * Configuration Exception occurs.
     */
    T configurationAt(String key) throws IngestException;

    /**
     * Grabs configuration data as a list of configuration objects.
     *
     * @param key Key of data you are looking for.
     * @return List of IngestConfig objects at key location.
     * @throws IngestException Thrown if an underlying
     * Configuration Exception occurs.
     */
    List<T> configurationsAt(String key) throws IngestException;

    /**
     * Return the base configuration object.
     *
     * @return An implementation of {@link HierarchicalConfiguration}.
     */
    HierarchicalConfiguration baseConfig();

    /**
     * Check if the config contains a key.
     *
     * @param key The key to look at
     * @return Whether the key exists in the config.
     */
    boolean contains(String key);

}
