package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.files.FileAction;
import com.obvedor.insync.files.RenameActionFactory;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
import com.obvedor.insync.ingest.task.AbstractTask;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Gathers the listed files under a fresh, per-run incubation directory by renaming them there.
 * Later tasks receive that directory's path, and a rollback renames the files back.
 */
public class IncubateFilesTask extends AbstractTask {
	private static final String FILENAME_KEY = "fileName";

	private static final String TARGET_KEY = "target";

	private Path from;

	private List<JSONObject> files;
	private String fileNameKey = FILENAME_KEY;
	private String targetKey = TARGET_KEY;
	private Path incubationDir;
	private RenameActionFactory renameFactory;
	
	private Logger logger;
	private Path dir;
	private IO io;
	
	private List<FileAction> actions;
	private LinkedList<FileAction> completed;

	@Inject
	public IncubateFilesTask(IngestLoggerService loggerService,
			@Named("INCUBATE_FILES_TASK_FROM") ConfigSetting fromSetting,
			@Named("INCUBATE_FILES_TASK_FILES") ConfigSetting filesSetting,
			@Named("FILE_NAME_KEY") ConfigSetting fileNameKeySetting,
			@Named("FILE_TARGET_KEY") ConfigSetting targetKeySetting,
			@Named("INCUBATION_DIR") ConfigSetting incubationDirSetting,
			IO io,
			RenameActionFactory renameFactory) {
		logger = loggerService.get(this.getClass());
		
		// from
		from = fromSetting.asPath();
		
		// files
		List<String> filesList = filesSetting.asList();
		files = new ArrayList<JSONObject>();
		for( String fileStr : filesList ) {
			// Each configured entry must be a JSON object string; a malformed one fails
			// construction.
			JSONObject f = new JSONObject(fileStr);
			files.add(f);
		}
		// An empty setting keeps the default key, "fileName" or "target".
		if( !fileNameKeySetting.isEmpty() ) {
			fileNameKey = fileNameKeySetting.asString();
		}
		
		if( !targetKeySetting.isEmpty() ) {
			targetKey = targetKeySetting.asString();
		}
		
		incubationDir = incubationDirSetting.asPath();
		
		this.io = io;
		this.renameFactory = renameFactory;
		
		actions = new ArrayList<FileAction>();
		completed = new LinkedList<FileAction>();
	}

	@Override
	protected void apply() {
		logger.debug(MessageFormat.format("apply(), from = \"{0}\".", from));
		logger.debug(MessageFormat.format("apply(), files = \"{0}\".", files));
		
		// A random UUID subdirectory keeps separate runs from sharing an incubation directory.
		UUID id = UUID.randomUUID();
		dir = incubationDir.resolve(id.toString());
		
		io.createDir(incubationDir);
		
		List<Path> srcs = new ArrayList<Path>();		
		for( JSONObject f : files ) {
			System.out.println("F = " + f);
			String target = f.getString(targetKey);
			String fileName = f.getString(fileNameKey);
			Path relPath = Paths.get(target, fileName);
			// Rejects entries whose target or name would normalize outside the from directory,
			// such as "../x".
			Path absPath = within(from, from.resolve(relPath));
			// Every file is checked before any rename, so a missing file leaves nothing moved.
			if( !absPath.toFile().exists() ) {
				throw new UncheckedIngestException(IncubateFilesTaskExceptionType.FILE_NOT_FOUND).set("path", absPath);
			}
			srcs.add(absPath);
		}
		
		// All actions are initialised before any executes, so a failing init also moves nothing.
		for( Path src : srcs ) {
			// Mirrors the source's layout, e.g. from/a/b.txt becomes dir/a/b.txt.
			FileAction action = renameFactory.create(src, dir.resolve(from.relativize(src)));
			action.init();
			actions.add(action);
		}
		for( FileAction action : actions ) {
			action.execute();
			// Newest first, so a rollback undoes in reverse order of execution.
			completed.addFirst(action);
		}
		
		contribute(dir.toString());
	}

	@Override
	public void doClose() {
		io.delete(dir, true);
	}

	@Override
	public void doRollback() {
		// Only actions that executed are in completed, so only those are undone.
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
