/*
 * Deletes a configured list of files under one base directory and records each completed
 * DeleteAction so the task can undo or close it later. Each JSON entry names a target subfolder
 * and a file name. apply walks the array in order, and a missing file either raises an exception
 * or is skipped, depending on a flag. A failed delete undoes the earlier deletes before it
 * rethrows.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.files.DeleteAction;
import com.obvedor.insync.files.DeleteActionFactory;
import com.obvedor.insync.files.FileAction;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
import com.obvedor.insync.ingest.task.AbstractTask;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteFilesTask extends AbstractTask {
	private IO io;
	private Logger logger;
	private Path dir;
	private JSONArray files;
	private DeleteActionFactory deleteFactory;
	/**
	 * Holds the newest action first because delete pushes with addFirst, so rollback undoes
	 * deletions in reverse order of execution.
	 */
	private LinkedList<DeleteAction> completedActions;
	private Boolean failIfNotExists;
	
	@Inject
	public DeleteFilesTask(IO io,
			IngestLoggerService loggerService,
			DeleteActionFactory deleteFactory,
			@Named("ROOT_DIR") ConfigSetting rootDirSetting,
			@Named("DELETE_FILES_TASK_DIR") ConfigSetting dirSetting,
			@Named("DELETE_FILES_TASK_FILES") ConfigSetting filesSetting,
			@Named("DELETE_FILES_TASK_FAIL_NOT_EXISTS") ConfigSetting failNotExists) {
		this.logger = loggerService.get(getClass());
		this.io = io;
		this.deleteFactory = deleteFactory;
		this.dir = dirSetting.asPath();
		// Expects a JSON array of objects with string keys "target" and "fileName"; text that is
		// not a JSON array throws here, at construction.
		this.files = new JSONArray(filesSetting.asString());
		this.completedActions = new LinkedList<>();
		// An empty setting means missing files are skipped rather than failing.
		this.failIfNotExists = failNotExists.isEmpty() ? false : failNotExists.asBoolean();
	}
	
	@Override
	public void apply() {
		for(int i=0; i<files.length(); i++) {
			JSONObject file = files.getJSONObject(i);
			// Example: dir /data, target "in" and fileName "a.txt" give /data/in/a.txt.
			Path filePath = Paths.get(dir.toString(),
					file.getString("target"),
					file.getString("fileName"));
			
			if(!io.exists(filePath) && failIfNotExists) {
				logger.info(MessageFormat.format(
						"File \"{0}\" does not exist, throwing exception.", filePath));
				throw new UncheckedIngestException(DeleteFilesTaskExceptionType.FILE_NO_EXISTS)
					.set("path", filePath);
			}
			
			if(io.exists(filePath)) {
				logger.info(MessageFormat.format(
						"Deleting file \"{0}\".", filePath));
				delete(filePath, true);
			} else {
				logger.info(MessageFormat.format(
						"File \"{0}\" does not exist, ignoring.", filePath));
			}
		}
	}
	
	private void delete(Path p, boolean force) {
		logger.info("delete(" + p + ", " + force + ")");
		DeleteAction action = deleteFactory.create(p, force);
		try {
			action.execute();
			this.completedActions.addFirst(action);
		} catch(Exception e) {
			// Undoes only the deletions that already succeeded; the failed action was never added,
			// so it is not undone.
			doRollback();
			throw new UncheckedIngestException(e);
		}
	}
	
	@Override
	public void doRollback() {
		logger.info("Rolling back DeleteFilesTask");
		for(FileAction action : completedActions) {
			action.undo();
		}
	}
	
	@Override
	public void doClose() {
		// Closes each recorded action, newest first, and leaves the list unchanged.
		for(DeleteAction action : completedActions) {
			action.close();
		}
	}
}
