package com.obvedor.insync.ingest.config;

import com.obvedor.insync.ingest.exception.IngestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.SubnodeConfiguration;
import org.apache.commons.configuration.tree.xpath.XPathExpressionEngine;

/**
 * Generic configuration class.
 *
 * This is an abstracted class for ingest configs. This class is
 * generic so it can be used with config types being extended from {@link AbstractIngestConfig}.
 */
public class AbstractIngestConfig<T extends Config<T>> implements Config<T> {

    private HierarchicalConfiguration baseConfig;
    protected ConfigFactory<T> factory;

    public AbstractIngestConfig(HierarchicalConfiguration baseConfig, ConfigFactory<T> factory) {
        this.baseConfig = baseConfig;
        // All keys passed to this config are XPath expressions, such as "a/b" rather than "a.b".
        this.baseConfig.setExpressionEngine(new XPathExpressionEngine());
        // Commas in values are not treated as list delimiters, so a JSON string is kept as one
        // value for asList to parse.
        this.baseConfig.setDelimiterParsingDisabled(true);
        this.factory = factory;
    }

    /**
     * Gets config key as String value.
     *
     * @param key Key of the config entry you wish to retrieve.
     * @return String of config entry.
     */
    @Override
    public String getString(String key) {
        return baseConfig.getString(key);
    }

    @Override
    public List<String> getStrings(String key){
        String[] strings = baseConfig.getStringArray(key);
        // The copy gives callers a modifiable list, since Arrays.asList is fixed-size. A missing
        // key gives an empty list.
        return new ArrayList<>(Arrays.asList(strings));
    }

    /**
     * Retrieves the ingest configuration at a given path.
     *
     * @param key Key of the configuration node.
     * @return IngestConfig object at key location.
     * @throws IngestException thrown when the key does not select exactly one node.
     */
    @Override
    public T configurationAt(String key) throws IngestException {
        SubnodeConfiguration configuration;
        try {
            configuration = baseConfig.configurationAt(key);
        } catch (IllegalArgumentException iae) {
            // Thrown by the underlying library if there is no base node at
            // the provided key.
            throw new IngestException("A configuration error occurred.", iae)
                    .set("key", key);
        }

        return factory.create(configuration);
    }

    @Override
    public List<T> configurationsAt(String key) throws IngestException {
        List<T> configs = new ArrayList<>();
        // No match gives an empty list rather than an exception.
        List<HierarchicalConfiguration> xmlConfigs = baseConfig.configurationsAt(key);
        for (HierarchicalConfiguration xmlConfig : xmlConfigs) {
            configs.add(factory.create(xmlConfig));
        }
        return configs;
    }

    @Override
    public HierarchicalConfiguration baseConfig() {
        return baseConfig;
    }

    @Override
    public boolean contains(String key) {
        // A leaf value counts as present. Otherwise the key must select exactly one non-empty
        // node, and several matches return false.
        if (baseConfig.containsKey(key)) {
            return true;
        }
        try {
            return !baseConfig.configurationAt(key).isEmpty();
        } catch (IllegalArgumentException iae) {
            // No single node at the provided key.
            return false;
        }
    }
}
