/*
 * FreeMarker method that runs a JSON path expression against one ingest document and formats each
 * match as text. The document stream is read fully into a string in the constructor, so every call
 * queries the same text. The stream comes from the assisted factory and the other dependencies
 * from Guice.
 */
package com.obvedor.insync.ingest.templating;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.util.JSONUtils;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonPathTemplateFunction implements TemplateMethodModelEx {

    private String json;
    private JSONUtils jsonUtils;

    @Inject
    public JsonPathTemplateFunction(@Assisted InputStream ingestDoc,
	    JSONUtils jsonUtils, IO io) {
	this.json = io.readInputStreamToString(ingestDoc);
	this.jsonUtils = jsonUtils;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {

	// The optional second argument is a String.format pattern applied to each match; the default
	// %s yields the match's plain string form.
	String strFormat = "%s";
	if (!args.isEmpty()) {
	    TemplateScalarModel field = (TemplateScalarModel) args.get(0);
	    strFormat = (args.size() > 1) ? ((TemplateScalarModel) args
		    .get(1)).getAsString() : strFormat;

	    JSONArray results = jsonUtils.jsonPath(field.toString(), json);
	    List strResults = new ArrayList();
	    for (int i = 0; i < results.length(); i++) {
		Object res;
		try {
		    res = results.get(i);
		} catch (JSONException e) {
		    throw new UncheckedIngestException(e);
		}
		strResults.add(String.format(strFormat, res));

	    }

	    // Several matches come back as JSON array text, e.g. pattern "id-%s" with matches 1 and 2
	    // gives ["id-1","id-2"]; one match is returned bare and none as an empty string.
	    if (strResults.size() > 1) {
		return new JSONArray(strResults).toString();
	    }

	    else if (strResults.size() == 1) {
		return strResults.get(0);
	    }

	    else {
		return "";
	    }
	}

	// Called with no arguments, the function returns the whole document text.
	return json;
    }

}
