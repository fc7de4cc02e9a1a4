/*
 * Deletes a configured list of files below one root directory and keeps each successful delete
 * action so it can be undone. apply builds each path from the root plus the entry's "target" and
 * "fileName" and rejects any path that leaves the root. It then fails, deletes or skips, depending
 * on whether the file exists and on the fail-if-missing flag. A failing delete rolls back every
 * earlier delete of the same run before the error is rethrown, and doRollback and doClose walk the
 * recorded actions newest first.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.files.DeleteAction;
import com.obvedor.insync.files.DeleteActionFactory;
import com.obvedor.insync.files.FileAction;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.task.AbstractTask;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Deletes the file(s) specified in the input, optionally
 * throwing an exception if the files are not found.
 */
public class DeleteFilesTask extends AbstractTask {

	private static final Logger logger = LogManager
			.getLogger(DeleteFilesTask.class);
	private IO io;
	private Path dir;
	private JSONArray files;
	private DeleteActionFactory deleteFactory;
	/**
	 * Filled with addFirst, so iteration runs newest first and undo happens in reverse order of
	 * deletion.
	 */
	private LinkedList<DeleteAction> completedActions;
	/**
	 * Defaults to true when the setting is absent, so a missing file is an error unless configured
	 * otherwise.
	 */
	private Boolean failIfNotExists;

	/**
	 * 
	 * @param io
	 *            - IO context object
	 * @param deleteFactory
	 *            - Delete Action factory
	 * @param dirSetting
	 *            - The directory in which to delete the files (root folder for
	 *            all the files to delete)
	 * @param filesSetting
	 *            - A JSON array of files to delete along with the
	 *            correspondending target dir
	 * @param failNotExists
	 *            - Determines whether a missing file should result in
	 *            exception/rollback
	 */
	@Inject
	public DeleteFilesTask(IO io, DeleteActionFactory deleteFactory,
			@Named("DELETE_FILES_TASK_DIR") ConfigSetting dirSetting,
			@Named("DELETE_FILES_TASK_FILES") ConfigSetting filesSetting,
			@Named("DELETE_FILES_TASK_FAIL_NOT_EXISTS") ConfigSetting failNotExists) {
		this.io = io;
		this.deleteFactory = deleteFactory;
		this.dir = ConfigUtils.requiredPath(dirSetting);
		// An absent files setting becomes an empty array, and apply then deletes nothing.
		this.files = filesSetting.asJSONArray().orElse(
				new JSONArray("[]"));
		this.completedActions = new LinkedList<>();
		this.failIfNotExists = failNotExists.asBoolean().orElse(true);
	}

	@Override
	public void apply() throws Exception {
		for (int i = 0; i < files.length(); i++) {
			JSONObject file = files.getJSONObject(i);
			Path filePath = Paths.get(dir.toString(), file.getString("target"),
					file.getString("fileName"));
			// Example: root "/in", target "../etc" and fileName "f" give "/in/../etc/f", which
			// normalizes to "/etc/f" and is rejected.
			requireInside(dir, filePath);
			if (!io.exists(filePath) && failIfNotExists) {
				logger.info(MessageFormat.format(
						"File \"{0}\" does not exist, throwing exception.",
						filePath));
				throw new IngestException(DeleteFilesTaskExceptionType.FILE_NO_EXISTS)
						.set("path", filePath);
			} else if (io.exists(filePath)) {
				logger.info(MessageFormat.format("Deleting file \"{0}\".",
						filePath));
				delete(filePath, true);
			} else {
				logger.info(MessageFormat.format(
						"File \"{0}\" does not exist, ignoring.", filePath));
			}
		}
	}

	private static void requireInside(Path base, Path p) throws IngestException {
		// Path.startsWith compares whole name elements, so "/in2/f" does not count as inside
		// "/in".
		if (!p.toAbsolutePath().normalize()
				.startsWith(base.toAbsolutePath().normalize())) {
			throw new IngestException("Path \"" + p
					+ "\" is outside of directory \"" + base + "\"");
		}
	}

	private void delete(Path p, boolean force) throws Exception {
		logger.info("delete(" + p + ", " + force + ")");
		DeleteAction action = deleteFactory.create(p, force);
		try {
			action.execute();
			// An action is recorded only after execute returns, so a delete that threw is never
			// undone.
			completedActions.addFirst(action);
		} catch (Exception e) {
			// Undoes the deletes already completed in this run before the failure is wrapped and
			// rethrown.
			doRollback();
			throw new IngestException("Error deleting", e);
		}
	}

	@Override
	public void doRollback() throws Exception {
		logger.info("Rolling back DeleteFilesTask");
		for (FileAction action : completedActions) {
			action.undo();
		}
	}

	@Override
	public void doClose() throws Exception {
		for (DeleteAction action : completedActions) {
			action.close();
		}
	}

}
