/*
 * Deletes each reference string selected from a configured JSON array by a JSON path, then
 * optionally cleans up above the deleted entries. The constructor parses the input and reads the
 * path and flag once. apply runs the selection, deletes every selected reference through Smithers
 * in array order, and collects the distinct parent paths along the way. A second pass over those
 * parents runs only when the flag is set.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
import com.obvedor.insync.ingest.smithers.Smithers;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.JSONUtils;
import com.obvedor.insync.ingest.xml.XMLUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.w3c.dom.Document;

public class DeleteSmithersRefsTask extends AbstractTask {
	private JSONArray inputJSON;
	private String path;
	
	private JSONUtils jsonUtils;
	private Smithers smithers;
	
	private Logger logger;
	
	/**
	 * Parsed with Boolean.parseBoolean, so any text other than a case-insensitive "true" leaves
	 * cleanup off.
	 */
	private Boolean removeEmptyParent = false;
	
	@Inject
	public DeleteSmithersRefsTask(@Named("DELETE_SMITHERS_REFS_TASK_INPUT") ConfigSetting inputSetting,
			@Named("DELETE_SMITHERS_REFS_TASK_PATH") ConfigSetting pathSetting,
			@Named("DELETE_SMITHERS_REFS_REMOVE_EMPTY_PARENT") ConfigSetting removeEmptyParentSetting,
			IngestLoggerService loggerService,
			JSONUtils jsonUtils,
			XMLUtils xmlUtils,
			Smithers smithers) {
		inputJSON = jsonUtils.parseArray(inputSetting.asString());
		path = pathSetting.asString();
		this.jsonUtils = jsonUtils;
		this.smithers = smithers;
		this.logger = loggerService.get(this.getClass());
		this.removeEmptyParent = Boolean.parseBoolean(removeEmptyParentSetting.asString());
	}
	
	@Override
	protected void apply() {
		JSONArray smithersRefs = jsonUtils.jsonPath(path, inputJSON);
		HashSet<Path> parents = new HashSet<Path>();
		for( int i=0; i<smithersRefs.length(); i++ ) {
			String smithersRef = smithersRefs.getString(i);
			Path p = Paths.get(smithersRef);
			// A reference with no separator, such as "clip", has no parent and adds nothing to the
			// cleanup set, while "a/b/clip" adds "a/b".
			if( p.getParent() != null ) {
				parents.add(p.getParent());
			}
			logger.info(MessageFormat.format("Deleting smithers reference \"{0}\".", smithersRef));
			smithers.delete(smithersRef);
		}
		if( removeEmptyParent ) {
			Iterator<Path> parentsIterator = parents.iterator();
			while( parentsIterator.hasNext() ) {
				Path parent = parentsIterator.next();
				Document result = smithers.get(parent.toString());
				// A null lookup result for a parent leads to deleting the path one level above it;
				// for parent "a/b" that is "a", and a parent with no further level is skipped.
				if( result == null ) {
					Path toRemove = parent.getParent();
					if( toRemove != null ) {
						logger.info(MessageFormat.format("Removing empty parent \"{0}\".", toRemove));
						smithers.delete(toRemove.toString());
					}
				}
			}
		}
	}
}
