/*
 * Checks an ingest's file against the schema location from the VALIDATION_SCHEMA setting,
 * delegating the check to JSONUtils.
 */
package com.obvedor.insync.ingest.validation;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.ingest.Ingest;
import com.obvedor.insync.ingest.util.JSONUtils;

import java.io.IOException;
import java.net.URISyntaxException;

public class IngestValidator {
	private JSONUtils utils;
	private String schemaLocation;

	@Inject
	public IngestValidator(JSONUtils utils,
			@Named("VALIDATION_SCHEMA") ConfigSetting schemaPathSetting) {
		this.utils = utils;
		// The location is read once here and reused for every validate call.
		this.schemaLocation = ConfigUtils.requiredString(schemaPathSetting);
	}

	public void validate(Ingest ingest) throws IngestException, IOException, URISyntaxException {
		// The ingest path is passed as a string, and failures come back only through the declared
		// exceptions, not a return value.
		utils.checkValidToSchema(ingest.getPath().toString(),
				schemaLocation);
	}
}
