/*
 * Copies the file being ingested, taken from the shared ingest state, into the configured failed
 * folder, then copies the current log output file beside it. The log copy is named from the ingest
 * file's base name, so the two can be matched up in the failed folder.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
import com.obvedor.insync.ingest.state.IngestState;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.PathUtils;

import java.nio.file.Path;
import java.text.MessageFormat;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class ErrorTask extends AbstractTask {
	
	private IngestState state;
	private IngestLoggerService loggerService;
	private Logger logger;
	private IO io;
	private Path failedFolder;
	
	@Inject
	public ErrorTask(IngestState state, 
			IngestLoggerService loggerService, 
			@Named("FAILED_DIR") ConfigSetting failedFolderSetting, 
			PathUtils pathUtils, IO io) {
		this.state = state;
		this.logger = loggerService.get(this.getClass());
		this.loggerService = loggerService;
		this.failedFolder = pathUtils.get(failedFolderSetting.asString());
		this.io = io;
	}

	@Override
	protected void apply() {
		logger.info("Applying ErrorTask.");
		Path ingestFilePath = state.getPath();
		// Only the file name is kept, so "/in/x/clip.xml" lands at failed/clip.xml whatever its
		// source folder.
		Path targetPath = failedFolder.resolve(ingestFilePath.getFileName());
		logger.debug(MessageFormat.format("Moving \"{0}\" to \"{1}\".", ingestFilePath, targetPath));
		io.copyFile(ingestFilePath, targetPath, true);
		Path loggerPath = loggerService.getOutputFile();
		// getBaseName drops both folders and extension, so "/in/clip.xml" gives "clip.log", and
		// two ingest files with the same base name map to the same log target.
		String logName = MessageFormat.format("{0}.log", FilenameUtils.getBaseName(ingestFilePath.toString()));
		Path targetLogPath = failedFolder.resolve(logName);
		logger.debug(MessageFormat.format("Moving log \"{0}\" to \"{1}\".", loggerPath, targetLogPath));
		io.copyFile(loggerPath, targetLogPath, true);
	}
}
