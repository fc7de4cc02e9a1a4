/*
 * Applies a configured format pattern to one configured input string with String.format and
 * contributes the result.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.task.AbstractTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FormatStringTask extends AbstractTask {

    private static final Logger logger = LogManager.getLogger(FormatStringTask.class);
    private String input;
    private String format;

    @Inject
    public FormatStringTask(@Named("FORMAT_STRING_TASK_INPUT") ConfigSetting inputSetting,
            @Named("FORMAT_STRING_TASK_FORMAT") ConfigSetting formatSetting) {
        input = ConfigUtils.requiredString(inputSetting);
        format = ConfigUtils.requiredString(formatSetting);
    }

    @Override
    protected void apply() throws IngestException {

        logger.debug("Attempting to format string " + input);

        // The input is the only argument, so pattern "ref-%s" with input "42" gives "ref-42",
        // while a pattern that needs two arguments throws MissingFormatArgumentException.
        String formatted = String.format(format, input);

        // The formatted text is handed on through contribute from AbstractTask.
        contribute(formatted);

    }

}
