/*
 * Evaluates a JSON path against the ingest document bound at creation and turns the matches into
 * one string. Each match goes through a format, %s by default or the second argument. One match is
 * returned alone, several as a JSON array string, and none as an empty string. With no arguments
 * the whole document is returned.
 */
package com.obvedor.insync.ingest.templating;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.util.JSONUtils;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Used to process a json path passed via a template string in freemarker.
 * An optional second argument gives the format applied to each result.
 *
 */
public class JsonPathTemplateFunction implements TemplateMethodModelEx {
	private static final Logger logger = LogManager.getLogger(JsonPathTemplateFunction.class);

	private IO io;
	private JSONUtils jsonUtils;
	/**
	 * Set per instance through the assisted factory, so each document gets its own function.
	 */
	private String ingestDoc;

	@Inject
	public JsonPathTemplateFunction(@Assisted String ingestDoc, JSONUtils jsonUtils, IO io) {
		this.jsonUtils = jsonUtils;
		this.io = io;
		this.ingestDoc = ingestDoc;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object exec(List args) throws TemplateModelException {
		logger.debug("exec {}", args);
		String strFormat = "%s";

		if (args.isEmpty())
			return ingestDoc;
			
		TemplateScalarModel field = (TemplateScalarModel)args.get(0);

		strFormat = (args.size() > 1) ?
				((TemplateScalarModel)args.get(1)).getAsString() :
				strFormat;

		// A path with no result becomes an empty array, so the loop is skipped and the empty
		// string is returned.
		JSONArray results = jsonUtils.jsonPath(field.toString(), ingestDoc).orElse(new JSONArray());

		List<String> strResults = new ArrayList<>();

		for (int i = 0; i < results.length(); i++) {
			Object res;
			
			try {
				res = results.get(i);
			} catch (JSONException e) {
				// results.get(i) should not fail while i < results.length()
				throw new RuntimeException(e);
			}
			
			// With format id-%s and matches 1 and 2, the list holds id-1 and id-2, and the result
			// is the array string ["id-1","id-2"].
			strResults.add(String.format(strFormat, res));
		}

		if (strResults.size() > 1) {
			return new JSONArray(strResults).toString();
		} else if (strResults.size() == 1)  {
			return strResults.get(0);
		} else {
			return "";
		}
	}
}
