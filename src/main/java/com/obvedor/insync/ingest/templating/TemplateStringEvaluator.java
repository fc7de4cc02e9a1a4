package com.obvedor.insync.ingest.templating;

/**
 * Interface that allows for rendering of templated strings.
 * 
 *
 */
public interface TemplateStringEvaluator {
	/**
	 * Renders s as a template against the values held in context.
	 */
	public String render(String s, TemplatingContext context);
}
