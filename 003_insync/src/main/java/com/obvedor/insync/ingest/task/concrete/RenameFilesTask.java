/*
 * Renames files or folders inside one base folder from a JSON array of entries, each with an "old"
 * and a "new" object that hold a target subfolder and a file name. apply builds every rename
 * action first, checking that each old path exists and that both paths stay inside the base. It
 * executes them only after the whole array is processed, in the order built. Executed actions are
 * kept newest first, so rollback undoes them in that order, and close acts only on those.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.files.FileAction;
import com.obvedor.insync.files.RenameActionFactory;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
import com.obvedor.insync.ingest.task.AbstractTask;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class RenameFilesTask extends AbstractTask {
	private static final String OLD_KEY = "old";
	private static final String NEW_KEY = "new";
	private static final String FILE_NAME_KEY = "fileName";
	private static final String FILE_TARGET_KEY = "target";
	private Logger logger;
	private Path from;
	private JSONArray input;
	private RenameActionFactory renameFactory;
	private List<FileAction> actions;
	private LinkedList<FileAction> completed;
	@Inject
	public RenameFilesTask(IngestLoggerService loggerService,
			@Named("RENAME_FILES_TASK_FROM") ConfigSetting fromSetting,
			@Named("RENAME_FILES_TASK_INPUT") ConfigSetting inputSetting,
			RenameActionFactory renameFactory) {
		this.logger = loggerService.get(this.getClass());
		from = fromSetting.asPath();
		input = inputSetting.asJSONArray();
		this.renameFactory = renameFactory;
		actions = new ArrayList<FileAction>();
		completed = new LinkedList<FileAction>();
	}

	@Override
	protected void apply() {
		logger.info(MessageFormat.format("apply(), from = \"{0}\".", from));
		for( int i=0; i<input.length(); i++) {
			JSONObject container = input.getJSONObject(i);
			JSONObject oldF = container.getJSONObject(OLD_KEY);
			JSONObject newF = container.getJSONObject(NEW_KEY);
			
			String oldTarget = oldF.getString(FILE_TARGET_KEY);
			String oldName = oldF.getString(FILE_NAME_KEY);
			Path oldRelPath = Paths.get(oldTarget, oldName);
			Path oldAbsPath = within(from, from.resolve(oldRelPath));
			
			String newTarget = newF.getString(FILE_TARGET_KEY);
			String newName = newF.getString(FILE_NAME_KEY);
			Path newRelPath = Paths.get(newTarget, newName);
			Path newAbsPath = within(from, from.resolve(newRelPath));
			
			// A missing old path aborts before any action from this call has run, even for entries
			// already checked.
			if( !oldAbsPath.toFile().exists() ) {
				throw new UncheckedIngestException(RenameFilesTaskExceptionType.FILE_NOT_FOUND).set("path", oldAbsPath);
			}
			
			actions.add(renameFactory.create(oldAbsPath, newAbsPath));
			// For a folder, its inner .avi is renamed after the folder move, so the second
			// action's source is already under the new path: old "t/clip" and new "t/clip2" give
			// from/t/clip2/clip.avi to from/t/clip2/clip2.avi.
			if( oldAbsPath.toFile().isDirectory() ) {
				Path possibleAviPath = oldAbsPath.resolve(oldAbsPath.getFileName() + ".avi");
				if( possibleAviPath.toFile().exists() ) {
					// A directory may hold an .avi named after itself;
					// after the move, rename it to match the new directory name
					Path newIncorrectName = newAbsPath.resolve(oldAbsPath.getFileName() + ".avi");
					Path newCorrectName = newAbsPath.resolve(newAbsPath.getFileName() + ".avi");
					actions.add(renameFactory.create(newIncorrectName, newCorrectName));
				}
			}
			logger.info(MessageFormat.format("Adding action to rename \"{0}\" to \"{1}\".", oldAbsPath, newAbsPath));
		}
		// List order matters here: each folder rename runs before the .avi rename that depends on
		// it.
		for( FileAction action : actions ) {
			action.execute();
			completed.addFirst(action);
		}
	}

	@Override
	public void doRollback() {
		for( FileAction action : completed ) {
			action.undo();
		}
	}

	@Override
	public void doClose() {
		for( FileAction action : completed ) {
			action.close();
		}
	}

	/**
	 * Normalizing first means a target such as "../x" is caught, and the check is on whole path
	 * elements, so a sibling folder sharing the base's name prefix is rejected too.
	 */
	private static Path within(Path base, Path path) {
		Path root = base.toAbsolutePath().normalize();
		if( !path.toAbsolutePath().normalize().startsWith(root) ) {
			throw new IllegalArgumentException(MessageFormat.format("Path \"{0}\" lies outside \"{1}\".", path, base));
		}
		return path;
	}
}
