/*
 * Passes the ingest state's current path and the VALIDATION_SCHEMA setting's string to the JSON
 * utility's schema check, logging before and after. A checked failure from that check is rethrown
 * unchecked, so the task either finishes with the success log or aborts.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.exception.CheckedIngestException;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
import com.obvedor.insync.ingest.state.IngestState;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.JSONUtils;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class ValidateTask extends AbstractTask {
	private IngestState state;
	private JSONUtils jsonUtils;
	private ConfigSetting validationSchemaSetting;
	private Logger logger;

	@Inject
	public ValidateTask(IngestState state,
						JSONUtils jsonUtils,
						IngestLoggerService loggerService,
						@Named("VALIDATION_SCHEMA") ConfigSetting validationSchemaSetting) {

		this.state = state;
		this.jsonUtils = jsonUtils;
		this.validationSchemaSetting = validationSchemaSetting;
		this.logger = loggerService.get(this.getClass());
	}

	@Override
	protected void apply() {
		// The path is read when the task runs, not at construction, so it reflects whatever path
		// the shared state holds at that moment.
		String path = this.state.getPath().toString();

		logger.info(MessageFormat.format("Validating \"{0}\".", path));

		try {
			logger.debug(MessageFormat.format("Schema = \"{0}\".", this.validationSchemaSetting.asString()));

			this.jsonUtils.checkValidToSchema(path, this.validationSchemaSetting.asString());
		} catch (CheckedIngestException e) {
			// Wrapping lets apply() keep a signature without checked exceptions.
			throw new UncheckedIngestException(e);
		}

		// Reached only when the schema check returned without throwing.
		logger.info(MessageFormat.format("\"{0}\" is valid.", path));
	}
}
