package com.obvedor.insync.ingest.config;

import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.util.PathUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The config setting facade handles Exceptions and makes it
 * easier to pull back config values.
 *
 */
public abstract class AbstractConfigSetting {

    private InterpolatedIngestConfig config;
    private String path;
    private PathUtils pathUtils;

    public AbstractConfigSetting(InterpolatedIngestConfig config, String path, PathUtils pathUtils) {
        this.path = path;
        this.config = config;
        this.pathUtils = pathUtils;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Convert the setting to a String.
     *
     * @return Optional String of config setting.
     */
    public Optional<String> asString() {
        // A missing key gives an empty Optional, because the config returns null for it.
        return Optional.ofNullable(config.getString(path));
    }

    /**
     * Convert setting to a Bool.
     *
     * @return Optional boolean of config setting.
     */
    public Optional<Boolean> asBoolean() {
        // Any present value other than "true" (case ignored) becomes false, not empty.
        return asString().map(Boolean::parseBoolean);
    }

    /**
     * Convert setting to a JSON array.
     *
     * @return Optional JSONArray of config setting.
     */
    public Optional<JSONArray> asJSONArray() {
        // A present value that is not a JSON array throws JSONException from the constructor; it
        // is not caught here.
        return asString().map(JSONArray::new);
    }

    /**
     * Convert config setting to a Path object.
     *
     * @return Optional Path of config setting.
     */
    public Optional<Path> asPath() {
        // The raw value becomes a Path, and pathUtils.resolve then maps it before it is returned.
        return asString().map((value) -> {
            return Paths.get(value);
        }).map((pathUtils::resolve));
    }

    /**
     * Convert config setting to a uri.
     *
     * @return Optional URI of config setting.
     */
    public Optional<URI> asURI() throws URISyntaxException {
        // A malformed URI throws URISyntaxException rather than giving an empty Optional.
        if (asString().isPresent()) {
            String text = asString().get();
            return Optional.of(new URI(text));
        }
        return Optional.empty();
    }

    /**
     * Converts config setting to a list of strings.
     *
     * @return A List of config values.
     */
    public Optional<List<String>> asStrings() {
        return Optional.ofNullable(config.getStrings(path));
    }

    public Optional<InterpolatedIngestConfig> asConfig() throws IngestException {
        return Optional.ofNullable(config.configurationAt(path));
    }

    public Optional<List<InterpolatedIngestConfig>> asConfigList() throws IngestException {
        // Always present; a key with no matching nodes shows up as an empty list.
        return Optional.of(config.configurationsAt(path));
    }

    /**
     * Converts config setting to a list of strings.
     *
     * This function breaks apart config settings into
     * multiple strings based on json values, so that
     * each value can be parsed uniformly.
     *
     * @return A List of config settings.
     */
    public Optional<List<String>> asList() {
        // Examples: "[1,\"a\"]" gives ["1","a"], "{\"a\":1}" gives ["{\"a\":1}"], "abc" gives
        // ["abc"], and "" fails to parse and gives an empty list.
        return asString().map((value) -> {
            try {
                String text = config.getString(path);
                List<String> strs = new LinkedList<>();
                JSONArray json;
                // A single JSON object is wrapped in a JSONArray in its JSON string
                // form. A JSONArray is used as is. Any other value is wrapped in a
                // JSONArray as the raw string from the config (to avoid double quoting).
                Object o = new JSONTokener(text).nextValue();
                if (o instanceof JSONObject) {
                    json = new JSONArray().put(o.toString());
                } else if(o instanceof JSONArray) {
                    json = (JSONArray)o;
                } else {
                    json = new JSONArray().put(text);
                }
                for (int i = 0; i < json.length(); i++) {
                    Object thing = json.get(i);
                    strs.add(thing.toString());
                }
                return strs;
            } catch(Exception e) {
                // Any parse failure yields a present but empty list, so callers cannot tell bad
                // JSON from an empty array.
                return new ArrayList<>();
            }
        });
    }

    @Override
    public String toString() {
        return asString().isPresent() ? asString().get() : "Non existing config setting " + path;
    }
}
