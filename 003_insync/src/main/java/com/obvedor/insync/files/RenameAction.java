/*
 * Moves src to dst in reversible steps: init passes src to utils.incubate and keeps the returned
 * path, execute moves that path to dst after backing up an existing dst when overwriting, and undo
 * moves the file from wherever it last sat back to src and restores any backup to dst. close drops
 * the backup.
 */
package com.obvedor.insync.files;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.logging.IngestLoggerService;

import java.nio.file.Path;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class RenameAction extends AbstractFileAction
{

	private IO io;
	private Logger logger;
	private Path src, dst;
	private Boolean overwrite = false;
	/**
	 * undoFilePath follows the file: the incubated path after init, dst after execute.
	 */
	private Path incubatedPath, undoFilePath, existingBackupPath;
	private FileActionUtils utils;

	@AssistedInject
	public RenameAction(IngestLoggerService loggerService, IO io, FileActionUtils utils, @Assisted("src") Path src, @Assisted("dst") Path dst, @Assisted("overwrite") Boolean overwrite)
	{
		existingBackupPath = null;
		this.logger = loggerService.get(getClass());
		this.io = io;
		this.src = src;
		this.dst = dst;
		this.utils = utils;
		this.overwrite = overwrite;
	}

	/**
	 * Used when no overwrite flag is supplied; it defaults to false.
	 */
	@AssistedInject
	public RenameAction(IngestLoggerService loggerService, IO io, FileActionUtils utils, @Assisted("src") Path src, @Assisted("dst") Path dst)
	{
		this(loggerService, io, utils, src, dst, false);
	}

	@Override
	public void doInit()
	{
		this.incubatedPath = utils.incubate(src);
		this.undoFilePath = incubatedPath;
		logger.debug(MessageFormat.format("Incubatedfile \"{0}\" to \"{1}\".", src, incubatedPath));
	}

	@Override
	protected void doUndo()
	{
		logger.info("Undoing RenamedAction.");
		logger.debug(MessageFormat.format("Moving file \"{0}\" to \"{1}\".", undoFilePath, src));
		io.moveFile(undoFilePath, src);

		if(existingBackupPath != null)
			io.moveFile(existingBackupPath, dst);


		logger.info("Finished undoing RenamedAction.");
	}

	@Override
	protected void doExecute()
	{
		// A backup is taken only when dst exists and overwrite is true; otherwise
		// existingBackupPath stays null and undo restores nothing to dst.
		if(io.exists(dst) && overwrite)
		{
			logger.debug(MessageFormat.format("File {0} already exists, backing it up, and overwriting the existing one.", dst));
			existingBackupPath = utils.backup(dst);
		}
		
		logger.debug(MessageFormat.format("Moving file \"{0}\" to \"{1}\", overwriting = {2}.", incubatedPath, dst, overwrite));
		io.moveFile(incubatedPath, dst, overwrite);
		// Set only after the move returns, so a failed move leaves undo pointing at the incubated
		// path.
		undoFilePath = dst;
	}

	@Override
	public void close()
	{
		super.close();

		if(existingBackupPath != null)
			io.delete(existingBackupPath, true);
	}

}
