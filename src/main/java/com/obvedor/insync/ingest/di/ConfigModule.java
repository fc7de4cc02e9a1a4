/*
 * Guice module that binds the template evaluator and IO interfaces to their implementations and
 * provides FreeMarker's configuration, the root templating context and XML document builders.
 */
package com.obvedor.insync.ingest.di;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.obvedor.insync.ingest.config.ConfigTemplatingContext;
import com.obvedor.insync.ingest.io.ConcreteIO;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.templating.DateTemplateFunction;
import com.obvedor.insync.ingest.templating.EscapeWhitespaceTemplateFunction;
import com.obvedor.insync.ingest.templating.FreeMarkerEvaluator;
import com.obvedor.insync.ingest.templating.GetEnvironmentVariableTemplateFunction;
import com.obvedor.insync.ingest.templating.TemplateStringEvaluator;

import freemarker.template.Configuration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Wiring for reading the ingest configuration: its XML, and the FreeMarker templating of its
 * values with the template functions every configuration can call.
 */
public class ConfigModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(TemplateStringEvaluator.class).to(FreeMarkerEvaluator.class);
		bind(IO.class).to(ConcreteIO.class);
	}

	/**
	 * One Configuration per injector; VERSION_2_3_33 fixes FreeMarker's incompatible-improvements
	 * level, so upgrading the library does not shift template behaviour.
	 */
	@Provides
	@Singleton
	public Configuration getFreeMarkerConfiguration() {
		return new Configuration(Configuration.VERSION_2_3_33);
	}

	/**
	 * Templates reach the three functions under the names env, date and escapeWhitespace.
	 */
	@Provides
	@Singleton
	public ConfigTemplatingContext getRootContext() {
		return ConfigTemplatingContext.builder()
				.set("env", new GetEnvironmentVariableTemplateFunction())
				.set("date", new DateTemplateFunction())
				.set("escapeWhitespace", new EscapeWhitespaceTemplateFunction())
				.build();
	}

	/**
	 * Unscoped, so each injection gets a new DocumentBuilder, as one builder must not parse on two
	 * threads at once.
	 */
	@Provides
	public DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

}
