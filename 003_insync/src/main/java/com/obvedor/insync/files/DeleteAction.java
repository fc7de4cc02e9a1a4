/*
 * Deletes a file in a way that can be undone. doInit moves the file into the incubation folder and
 * then copies that moved file into the backup folder. doExecute deletes only the incubated copy.
 * doUndo moves whichever copy is left back to the original path, and close discards the backup.
 * doExecute, doUndo and close all read the paths that doInit sets, so doInit has to run before any
 * of them.
 */
package com.obvedor.insync.files;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.logging.IngestLoggerService;

import java.nio.file.Path;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class DeleteAction extends AbstractFileAction
{
	private Logger logger;
	private IO io;
	private Path path, incubatedPath, backupPath;
	private FileActionUtils utils;
	private boolean force;


	/**
	 * Delegates to the full constructor with force set to false.
	 */
	@AssistedInject
	protected DeleteAction(IngestLoggerService loggerService, IO io, FileActionUtils utils, @Assisted Path path)
	{
		this(loggerService, io, utils, path, false);
	}

	@AssistedInject
	protected DeleteAction(IngestLoggerService loggerService, IO io, FileActionUtils utils, @Assisted Path path, @Assisted boolean force)
	{
		this.logger = loggerService.get(getClass());
		this.io = io;
		this.path = path;
		this.utils = utils;
		this.force = force;
	}

	@Override
	public void doInit()
	{
		this.incubatedPath = utils.incubate(path);
		// without a backup, the file goes back where it was
		try
		{
			this.backupPath = utils.backup(incubatedPath);
		}
		catch(UncheckedIngestException e)
		{
			io.moveFile(incubatedPath, path);
			throw e;
		}
	}

	@Override
	protected void doUndo()
	{
		logger.info("Undoing DeleteAction.");
		logger.debug("Checking which file to recover.");
		// If doExecute has not yet removed the incubated file, that file is restored; otherwise
		// the copy in the backup folder is used.
		Path recoverPath = incubatedPath.toFile().exists() ? incubatedPath : backupPath;	
		logger.debug(MessageFormat.format("Recovering file: \"{0}\" to: \"{1}\".", recoverPath, path));
		io.moveFile(recoverPath, path);

		// When the backup itself was moved back, it no longer exists here; when the incubated file
		// was restored instead, the leftover backup is removed.
		if(backupPath.toFile().exists())
		{
			logger.debug(MessageFormat.format("Deleting backup file: \"{0}\".", backupPath));
			io.delete(backupPath);
		}

		logger.info("Finished undoing DeleteAction.");
	}


	@Override
	protected void doExecute()
	{
		logger.info("Executing DeleteAction.");
		logger.debug(MessageFormat.format("Deleting file: \"{0}\".", incubatedPath));
		// The force flag from construction is passed through to the delete unchanged.
		io.delete(incubatedPath, force);
		logger.info("Executed DeleteAction.");
	}

	public Path getPath()
	{
		return path;
	}

	@Override
	public void close()
	{
		super.close();
		// With the backup gone, a file that doExecute has already deleted can no longer be
		// recovered.
		if(io.exists(backupPath))
			io.delete(backupPath);
	}
}
