/*
 * Turns optional configuration settings into required values. Each method unwraps the Optional
 * returned by a ConfigSetting accessor and throws an unchecked RuntimeException naming the
 * setting's path when it is empty. Accessors that can fail with a checked exception are wrapped
 * too, with the same message and the cause attached, so a malformed URI or sub-configuration
 * surfaces the same way as a missing one.
 */
package com.obvedor.insync.ingest.config;

import com.obvedor.insync.ingest.exception.IngestException;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

public class ConfigUtils {

	/**
	 * Returned as a Supplier so that the exception is built only when the value is absent.
	 */
	private static Supplier<RuntimeException> createMissingException(ConfigSetting setting) {
		return () -> new RuntimeException("Missing required setting " + setting.getPath());
	}

	public static String requiredString(ConfigSetting setting) {
		return setting.asString().orElseThrow(createMissingException(setting));
	}

	public static Path requiredPath(ConfigSetting setting) {
		return setting.asPath().orElseThrow(createMissingException(setting));
	}

	public static Boolean requiredBoolean(ConfigSetting setting) {
		return setting.asBoolean().orElseThrow(createMissingException(setting));
	}

	/**
	 * A value that is present but is not a valid URI also ends up here, reported as missing with
	 * the URISyntaxException as its cause.
	 */
	public static URI requireURI(ConfigSetting setting) {
		try {
			return setting.asURI().orElseThrow(createMissingException(setting));
		} catch (URISyntaxException e) {
			throw new RuntimeException("Missing required setting " + setting.getPath(), e);
		}

	}

	public static List<String> requiredStrings(ConfigSetting setting) {
		return setting.asStrings().orElseThrow(createMissingException(setting));
	}

	public static InterpolatedIngestConfig requiredConfig(ConfigSetting setting) {
		try {
			return setting.asConfig().orElseThrow(createMissingException(setting));
		} catch (IngestException e) {
			throw new RuntimeException("Missing required setting " + setting.getPath(), e);
		}
	}

	public static List<InterpolatedIngestConfig> requiredConfigs(ConfigSetting setting) {
		try {
			return setting.asConfigList().orElseThrow(createMissingException(setting));
		} catch (IngestException e) {
			throw new RuntimeException("Missing required setting " + setting.getPath(), e);
		}
	}

}
