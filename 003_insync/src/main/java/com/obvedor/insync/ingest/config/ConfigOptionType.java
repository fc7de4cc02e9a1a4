/*
 * Kinds of value a ConfigOption can request; STRING is the annotation's default.
 */
package com.obvedor.insync.ingest.config;

public enum ConfigOptionType
{
	STRING,
	STRINGS,
	CONFIG,
	CONFIGS;
}
