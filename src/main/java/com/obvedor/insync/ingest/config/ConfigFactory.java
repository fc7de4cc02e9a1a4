package com.obvedor.insync.ingest.config;

import com.obvedor.insync.ingest.exception.IngestException;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * The config factory creates different types of config objects.
 *
 */
public interface ConfigFactory<T extends Config<T>> {

    /**
     * Creates a configuration from a base configuration.
     *
     * @param config The base configuration
     * @return A config wrapping the base configuration
     */
    T create(HierarchicalConfiguration config) throws IngestException;

    /**
     * Creates another configuration from a previously constructed one.
     *
     * @param other The other previously constructed config.
     * @return A config based on other.
     */
    T create(T other);

}
