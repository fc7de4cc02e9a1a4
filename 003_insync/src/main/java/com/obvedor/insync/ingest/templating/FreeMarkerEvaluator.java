/*
 * Renders a template string against a context map with FreeMarker, rethrowing any read or
 * processing error as an unchecked ingest exception.
 */
package com.obvedor.insync.ingest.templating;

import com.obvedor.insync.ingest.exception.UncheckedIngestException;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.inject.Inject;

public class FreeMarkerEvaluator implements TemplateStringEvaluator {

    private Configuration cfg;

    @Inject
    public FreeMarkerEvaluator(Configuration cfg) {
	// Templates then use [=name] for interpolation instead of ${name}. This changes the injected
	// Configuration object itself, so anything else sharing it gets the same syntax.
	cfg.setInterpolationSyntax(Configuration.SQUARE_BRACKET_INTERPOLATION_SYNTAX);
	this.cfg = cfg;
    }

    @Override
    public String render(String s, TemplatingContext context) {

	Template template;
	try {
	    // The source text also serves as the template name.
	    template = new Template(s, new StringReader(s), cfg);
	    StringWriter writer = new StringWriter();
	    template.process(context.getMap(), writer);
	    return writer.toString();
	} catch (IOException | TemplateException e) {
	    throw new UncheckedIngestException(e);
	}

    }
}
