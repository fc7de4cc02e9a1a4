/*
 * Assisted-injection factory that builds a JsonPathTemplateFunction over one ingest document
 * stream.
 */
package com.obvedor.insync.ingest.templating;

import java.io.InputStream;

public interface JsonPathTemplateFunctionFactory {
    
    public JsonPathTemplateFunction create(InputStream ingestDoc);

}
