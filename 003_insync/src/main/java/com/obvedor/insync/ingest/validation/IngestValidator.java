/*
 * Validates an ingest's file against a JSON schema. The schema location comes from the setting
 * bound under the name VALIDATION_SCHEMA, and the ingest path is passed as text to JSONUtils,
 * which does the check.
 */
package com.obvedor.insync.ingest.validation;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.exception.CheckedIngestException;
import com.obvedor.insync.ingest.ingest.Ingest;
import com.obvedor.insync.ingest.util.JSONUtils;

public class IngestValidator {
	
	private JSONUtils utils;
	private ConfigSetting schemaPathSetting;

	@Inject
	public IngestValidator(JSONUtils utils, @Named("VALIDATION_SCHEMA") ConfigSetting schemaPathSetting) {
		this.utils = utils;
		this.schemaPathSetting = schemaPathSetting;
	}
	
	public void validate(Ingest ingest) throws CheckedIngestException {
		// The schema location is looked up on each call rather than at construction.
		String schemaLocation = schemaPathSetting.asString();
		utils.checkValidToSchema(ingest.getPath().toString(), schemaLocation);
	}
}
