/*
 * Moves a configured list of files from one folder into target subfolders of another, in three
 * passes. It first confirms that every source exists, then creates and initialises one rename
 * action per file, and only then executes them. Because nothing runs until all sources are
 * confirmed and all actions initialised, a missing source or a path outside its base fails before
 * any file moves. Executed actions are recorded newest first so a rollback undoes them in reverse
 * order.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.name.Named;
import com.obvedor.insync.files.FileAction;
import com.obvedor.insync.files.RenameActionFactory;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.PathUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class MoveFilesTask extends AbstractTask {
	private static final String FILENAME_KEY = "fileName";
	private static final String TARGET_KEY = "target";
	private Path from;
	private Path to;
	private RenameActionFactory renameFactory;
	private List<JSONObject> files;
	private List<FileAction> actions;
	/**
	 * Holds only actions whose execute returned, with the newest at the head.
	 */
	private LinkedList<FileAction> completed;
	private Logger logger;	
	private boolean overwrite = false;
	
	@Inject
	public MoveFilesTask(PathUtils pathUtils,
			IngestLoggerService loggerService,
			@Named("MOVE_FILES_TASK_FROM") ConfigSetting fromSetting,
			@Named("MOVE_FILES_TASK_TO") ConfigSetting toSetting,
			@Named("MOVE_FILES_TASK_FILES") ConfigSetting filesSetting,
			@Named("MOVE_FILES_TASK_OVERWRITE") ConfigSetting overwriteSetting,
			RenameActionFactory renameFactory) {
		from = pathUtils.get(fromSetting.asString());
		to = pathUtils.get(toSetting.asString());
		this.renameFactory = renameFactory;
		logger = loggerService.get(this.getClass());
		List<String> filesStrs = filesSetting.asList();
		files = new ArrayList<JSONObject>();
		for( String fStr : filesStrs ) {
			files.add(new JSONObject(fStr));
		}
		completed = new LinkedList<FileAction>();
		actions = new ArrayList<FileAction>();
		// Passed unchanged to every rename action the factory creates.
		overwrite = overwriteSetting.asBoolean();
	}

	@Override
	protected void apply() {
		logger.debug(MessageFormat.format("apply(), files = \"{0}\".", files));
		List<Path> srcs = new ArrayList<Path>();
		for( JSONObject file : files ) {
			String fileName = file.getString(FILENAME_KEY);
			Path p = Paths.get(fileName);
			Path src = within(from, from.resolve(p));
			if( !src.toFile().exists() ) {
				throw new UncheckedIngestException(MoveFilesTaskExceptionType.SRC_FILE_NOT_EXISTS).set("file", src);
			}
			srcs.add(src);
		}
		
		// srcs was filled in the same order as files, so this iterator stays paired with the entry
		// being read.
		Iterator<Path> srcsIterator = srcs.iterator();
		for( JSONObject file : files ) {
			Path src = srcsIterator.next();
			String target = file.getString(TARGET_KEY);
			// Only the source's last name element is kept: fileName "a/clip.mxf" with target "t"
			// moves from/a/clip.mxf to to/t/clip.mxf.
			Path dst = within(to, to.resolve(target).resolve(src.getFileName()));
			logger.debug(MessageFormat.format("Creating RenameAction to move \"{0}\" to \"{1}\".", src, dst));
			FileAction action = renameFactory.create(src, dst, overwrite);
			logger.debug("Created RenameAction");
			action.init();
			actions.add(action);
		}
		
		for( FileAction action : actions ) {
			action.execute();
			// addFirst means the completed list iterates from the last executed action back to the
			// first.
			completed.addFirst(action);
		}
		
		logger.info("Finished moving files.");
	}

	@Override
	public void doRollback() {
		for( FileAction action : completed ) {
			action.undo();
		}
	}

	private static Path within(Path base, Path path) {
		Path root = base.toAbsolutePath().normalize();
		if( !path.toAbsolutePath().normalize().startsWith(root) ) {
			throw new IllegalArgumentException(MessageFormat.format("Path \"{0}\" lies outside \"{1}\".", path, base));
		}
		return path;
	}
}
