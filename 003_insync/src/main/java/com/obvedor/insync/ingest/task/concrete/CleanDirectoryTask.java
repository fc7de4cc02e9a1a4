/*
 * Removes a configured directory only when it holds nothing. apply checks that the path exists as
 * a directory, lists its contents through IO with the recursive flag set, and deletes the
 * directory only if that list is empty. Otherwise it logs how many files the listing found and
 * keeps the directory.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
import com.obvedor.insync.ingest.task.AbstractTask;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Logger;

public class CleanDirectoryTask extends AbstractTask {
	private Logger logger;
	private Path dir;
	private IO io;
	
	@Inject
	public CleanDirectoryTask(IngestLoggerService loggerService,
			@Named("CLEAN_DIRECTORY_TASK_DIR") ConfigSetting dirSetting,
			IO io) {
		this.logger = loggerService.get(getClass());
		this.dir = Paths.get(dirSetting.asString());
		this.io = io;
	}
	
	@Override
	protected void apply() {
		logger.info(MessageFormat.format("Cleaning directory \"{0}\".", dir));
		File dirFile = dir.toFile();
		
		// A missing path and a plain file at that path both end the task without error, so a
		// second run does nothing.
		if(!dirFile.exists() || !dirFile.isDirectory()) {
			logger.info(MessageFormat.format(
					"Directory \"{0}\" is already removed, skipping.", dir));
			return;
		}
		
		List<Path> files = io.listFiles(dir, true);
		if(files.isEmpty()) {
			logger.info(MessageFormat.format(
					"Directory \"{0}\" is empty, cleaning it.", dir));
			// This is reached only when the listing above returned no entries.
			io.delete(dir, true);
		} else {
			logger.info(MessageFormat.format("Directory \"{0}\" is not empty, contains {1} files, keeping it.",
					dir, files.size()));
		}
	}
}
