/*
 * Moves an ingest's file into the configured incubation directory, then replaces the ingest's
 * state with a copy holding the new absolute path and INCUBATED status. The directory setting is
 * read on each call.
 */
package com.obvedor.insync.ingest.incubator;

import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.ingest.Ingest;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.logging.LoggerService;
import com.obvedor.insync.ingest.state.IngestState;
import com.obvedor.insync.ingest.state.IngestStateStatus;
import com.obvedor.insync.ingest.util.PathUtils;

import java.nio.file.Path;
import java.text.MessageFormat;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Incubates ingests.
 */
public class Incubator {

    private IO io;
    private Logger logger;
    private ConfigSetting incubationDir;
    private PathUtils pathUtils;

    /**
     * Constructs an {@link Incubator}.
     * 
     * @param io            IO
     * @param loggerService Logger service
     * @param setting       Incubation directory setting
     * @param pathUtils     Path utilities
     */
    @Inject
    public Incubator(IO io, LoggerService loggerService, @Named("INCUBATION_DIR") ConfigSetting setting, PathUtils pathUtils) {
        this.io = io;
        this.logger = loggerService.get(getClass());
        this.incubationDir = setting;
        this.pathUtils = pathUtils;
    }

    /**
     * Incubates an ingest.
     * 
     * @param ingest Ingest
     * 
     * @return The incubated ingest.
     */
    public Ingest incubate(Ingest ingest) {
        // Resolved per call, not in the constructor, so a changed setting applies to the next
        // incubation.
        Path incubationPath = pathUtils.get(incubationDir.asString());

        IngestState state = ingest.getState();
        Path src = state.getPath();
        // Only the file name is kept: /in/a/data.csv with directory /inc becomes /inc/data.csv, so
        // same-named sources share one target.
        Path target = incubationPath.resolve(src.getFileName());

        logger.info(MessageFormat.format("Incubating \"{0}\" to \"{1}\".", src, target));

        // The move comes first; if it throws, the ingest's state is left untouched with the old
        // path.
        io.moveFile(src, target, true);

        // The path is stored absolute even when the setting names a relative directory.
        ingest.setState(IngestState.of(state)
                .setPath(target.toAbsolutePath())
                .setStatus(IngestStateStatus.INCUBATED)
                .build());

        // The same ingest instance is returned, modified in place.
        return ingest;
    }
}
