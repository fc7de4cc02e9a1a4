/*
 * Runtime-visible marker on constructors and methods naming a config path to read; options are
 * required and read as a single string unless stated otherwise.
 */
package com.obvedor.insync.ingest.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.CONSTRUCTOR, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigOption
{
	boolean required() default true;
	String path();
	ConfigOptionType type() default ConfigOptionType.STRING;
}
