/*
 * Checks the ingest's file against a JSON schema text taken from configuration and logs the
 * outcome, without changing the ingest.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.ingest.Ingest;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.JSONUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This task validates the ingest represented by its path, against a specified
 * schema.
 *
 */
public class ValidateTask extends AbstractTask {
    private static final Logger logger = LogManager.getLogger(ValidateTask.class);

    private Ingest ingest;
    private JSONUtils jsonUtils;
    private ConfigSetting validationSchemaSetting;

    @Inject
    public ValidateTask(Ingest ingest, JSONUtils jsonUtils,
            @Named("VALIDATION_SCHEMA") ConfigSetting validationSchemaSetting) {
        this.ingest = ingest;
        this.jsonUtils = jsonUtils;
        this.validationSchemaSetting = validationSchemaSetting;
    }

    /**
     * This method does not change the ingest. It just peeks at it.
     */
    @Override
    protected void apply() throws IngestException, IOException, URISyntaxException {
        String path = ingest.getPath().toString();
        // An empty setting throws before anything is logged or validated.
        String schemaStr = validationSchemaSetting.asString()
                .orElseThrow(() -> new IngestException("No schema specified"));

        logger.info(MessageFormat.format("Validating \"{0}\".", path));
        // This logs the Optional returned by asString, not the bare schema text.
        logger.debug(MessageFormat.format("Schema = \"{0}\".", validationSchemaSetting.asString()));

        // The file path and the schema text, not a parsed document, are passed on; the message
        // below is logged only if this call returns without throwing.
        jsonUtils.checkValidToSchema(path, schemaStr);

        logger.info(MessageFormat.format("\"{0}\" is valid.", path));
    }

}
