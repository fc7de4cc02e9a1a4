package com.obvedor.insync.ingest.templating;

import java.util.Map;

/**
 * Interface for passing in a templating context for the evaluator to work with.
 * Simple enough to feasibly implement against any evaluator, not just freemarker.
 * 
 *
 */
public interface TemplatingContext {
	/**
	 * Keys in this map are the names a template can reference.
	 */
	public Map<String, Object> getMap();

}
