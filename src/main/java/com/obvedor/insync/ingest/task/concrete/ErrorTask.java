package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.di.PipeLogContents;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.ingest.Ingest;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.PathUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Moves the ingested file to the specified failed location and writes the
 * contents of the ingest log next to it.
 */
public class ErrorTask extends AbstractTask {

	private static final Logger logger = LogManager.getLogger(ErrorTask.class);
	private Ingest ingest;
	private IO io;
	private ConfigSetting failedFolderSetting;
	private PathUtils pathUtils;
	private StringWriter logWriter;

	/**
	 * 
	 * @param ingest
	 *            - The ongoing ingest instance
	 * @param failedFolderSetting
	 *            - A path location in where to place the file on failure
	 * @param pathUtils
	 *            - utils for handling path
	 * @param io
	 *            - An IO instance for highlevel IO file operations
	 * @param logWriter
	 *            - the contents of the loggings obtained from the ingest
	 */
	@Inject
	public ErrorTask(Ingest ingest,
			@Named("FAILED_DIR") ConfigSetting failedFolderSetting,
			PathUtils pathUtils, IO io,
			@PipeLogContents StringWriter logWriter) {
		this.ingest = ingest;
		this.pathUtils = pathUtils;
		this.failedFolderSetting = failedFolderSetting;
		this.io = io;
		this.logWriter = logWriter;
	}

	@Override
	protected void apply() throws IngestException, IOException, Exception {
		logger.info("Applying ErrorTask.");
		// A missing setting fails before anything is moved, and the message names the setting's
		// path.
		Path failedFolder = failedFolderSetting
				.asString()
				.map(pathUtils::get)
				.orElseThrow(
						() -> new IngestException(
								"No failed folder specified at "
										+ failedFolderSetting.getPath()));
		Path originalFile = ingest.getState().getPath();
		Path tmpFile = ingest.getPath();

		// The target takes the original file's name, not the name of the temporary copy that is
		// actually moved.
		Path targetPath = failedFolder.resolve(originalFile.getFileName());
		logger.debug(MessageFormat.format("Moving \"{0}\" to \"{1}\".", tmpFile,
				targetPath));
		// If the move throws, the log below is never written.
		io.moveFile(tmpFile, targetPath, true);

		// The log name is the original file's base name plus the current epoch milliseconds, so
		// repeated failures of one file don't collide. For example, "report.csv" at 1700000000000
		// gives "report_1700000000000.log".
		String logName = MessageFormat
				.format("{0}_{1}.log",
						FilenameUtils.getBaseName(originalFile.getFileName()
								.toString()),
						"" + new Date().getTime());
		Path targetLogPath = failedFolder.resolve(logName);
		io.writeFile(targetLogPath, logWriter.toString());
	}

}
