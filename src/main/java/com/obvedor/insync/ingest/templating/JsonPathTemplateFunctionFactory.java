/*
 * Assisted factory that builds a JsonPathTemplateFunction bound to one ingest document, with its
 * other dependencies injected.
 */
package com.obvedor.insync.ingest.templating;

public interface JsonPathTemplateFunctionFactory {

	JsonPathTemplateFunction create(String ingestDoc);

}
