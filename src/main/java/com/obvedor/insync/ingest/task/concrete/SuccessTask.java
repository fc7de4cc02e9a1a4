package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.di.PipeLogContents;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.ingest.Ingest;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.PathUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Moves the ingested file to the specified completed location and writes the
 * contents of the ingest log next to it.
 */
public class SuccessTask extends AbstractTask {

	private static final Logger logger = LogManager
			.getLogger(SuccessTask.class);
	private Ingest ingest;
	private PathUtils pathUtils;
	private IO io;
	private Path completedFolder;
	private Writer logContents;

	/**
	 * 
	 * @param ingest
	 *            - The ongoing ingest instance
	 * @param completedFolderSetting
	 *            - A path location in where to place the file on success
	 * @param pathUtils
	 *            - A pathUtil instance for user specified paths
	 * @param io
	 *            - An IO instance for highlevel IO file operations
	 * @param logContents
	 *            - The contents of the logger obtained from the ingest
	 */
	@Inject
	public SuccessTask(Ingest ingest,
			@Named("COMPLETED_DIR") ConfigSetting completedFolderSetting,
			PathUtils pathUtils, IO io,
			@PipeLogContents StringWriter logContents) {
		this.ingest = ingest;
		this.completedFolder = pathUtils.get(ConfigUtils
				.requiredString(completedFolderSetting));
		this.io = io;
		this.pathUtils = pathUtils;
		this.logContents = logContents;
	}

	@Override
	protected void apply() throws IngestException, IOException, Exception {
		logger.info("Applying SuccessTask.");
		Path ingestFilePath = ingest.getState().getPath();
		Path targetPath = completedFolder.resolve(ingestFilePath.getFileName());
		logger.debug(MessageFormat.format("Moving \"{0}\" to \"{1}\".",
				ingestFilePath, targetPath));
		// The completed file keeps the name from the state path, while the file moved is the one
		// at ingest.getPath().
		io.moveFile(ingest.getPath(), targetPath, true);
		// The timestamp is concatenated into a String so MessageFormat inserts it verbatim rather
		// than formatting it as a number with grouping separators. For example, "clip.mp4" at
		// 1234567 ms gives "clip_1234567.log".
		String logName = MessageFormat
				.format("{0}_{1}.log",
						FilenameUtils.getBaseName(ingestFilePath.toString()),
						"" + new Date().getTime());
		// Each run adds a new log file, so logs of ingests with the same base name stay apart.
		Path targetLogPath = completedFolder.resolve(logName);
		io.writeFile(targetLogPath, logContents.toString());
	}

}
