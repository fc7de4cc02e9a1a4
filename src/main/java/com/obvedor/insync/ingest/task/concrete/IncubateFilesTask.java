/*
 * Moves a set of files from a source directory into a fresh, randomly named subdirectory of an
 * incubation folder, keeps their relative layout, and contributes that subdirectory's path. All
 * settings are read in apply rather than in the constructor. Every entry is validated first, then
 * a rename action is created and initialised for each, and only then are the renames executed, so
 * a bad entry stops the task before any file moves. Rollback undoes executed renames newest first,
 * and close deletes the incubation subdirectory.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.files.FileAction;
import com.obvedor.insync.files.RenameActionFactory;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.task.AbstractTask;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class IncubateFilesTask extends AbstractTask {

	private static final Logger logger = LogManager
			.getLogger(IncubateFilesTask.class);
	private static final String FILENAME_KEY = "fileName";
	private static final String TARGET_KEY = "target";
	private ConfigSetting fromSetting;
	private ConfigSetting filesSetting;
	private ConfigSetting fileNameKeySetting;
	private ConfigSetting targetKeySetting;
	private ConfigSetting incubationDirSetting;
	private RenameActionFactory renameFactory;
	private Path dir;
	private IO io;
	private List<FileAction> actions;
	private LinkedList<FileAction> completed;

	@Inject
	public IncubateFilesTask(
			@Named("INCUBATE_FILES_TASK_FROM") ConfigSetting fromSetting,
			@Named("INCUBATE_FILES_TASK_FILES") ConfigSetting filesSetting,
			@Named("FILE_NAME_KEY") ConfigSetting fileNameKeySetting,
			@Named("FILE_TARGET_KEY") ConfigSetting targetKeySetting,
			@Named("INCUBATION_DIR") ConfigSetting incubationDirSetting,
			IO io, RenameActionFactory renameFactory) {
		this.fromSetting = fromSetting;
		this.filesSetting = filesSetting;
		this.fileNameKeySetting = fileNameKeySetting;
		this.targetKeySetting = targetKeySetting;
		this.incubationDirSetting = incubationDirSetting;
		this.renameFactory = renameFactory;
		this.io = io;
		actions = new ArrayList<>();
		completed = new LinkedList<>();
	}

	@Override
	protected void apply() throws Exception {
		Path from = fromSetting.asPath().orElseThrow(
				() -> new IngestException("No from specified at "
						+ fromSetting.getPath()));
		Path incubationDir = incubationDirSetting.asPath().orElseThrow(
				() -> new IngestException(
						"No incubation folder specified at "
								+ incubationDirSetting.getPath()));
		// Each list element is parsed as a JSON object string, and a missing setting is an error
		// rather than an empty run.
		List<JSONObject> files = filesSetting
				.asList()
				.map(fileNames -> fileNames.stream().map(JSONObject::new)
						.collect(Collectors.toList()))
				.orElseThrow(
						() -> new IngestException("No files to specified at "
								+ filesSetting.getPath()));
		// The key names inside each entry are configurable and fall back to "target" and
		// "fileName".
		String targetKey = targetKeySetting.asString().orElse(TARGET_KEY);
		String fileNameKey = fileNameKeySetting.asString().orElse(FILENAME_KEY);

		logger.debug(MessageFormat.format("apply(), from = \"{0}\".", from));
		logger.debug(MessageFormat.format("apply(), files = \"{0}\".", files));
		UUID id = UUID.randomUUID();
		// A random UUID gives each run its own subdirectory name under the incubation folder.
		dir = incubationDir.resolve(id.toString());
		// Only the incubation folder itself is created here, not the UUID subdirectory.
		io.createDir(incubationDir);

		List<Path> srcs = new ArrayList<>();
		for (JSONObject f : files) {
			String target = f.getString(targetKey);
			String fileName = f.getString(fileNameKey);
			Path relPath = Paths.get(target, fileName);
			Path absPath = from.resolve(relPath);
			// The normalized path must start, element by element, with the normalized source
			// directory, or the task fails before any rename.
			if (!absPath.toAbsolutePath().normalize()
					.startsWith(from.toAbsolutePath().normalize())) {
				throw new IngestException("Path \"" + absPath
						+ "\" is outside of directory \"" + from + "\"");
			}
			if (!absPath.toFile().exists()) {
				throw new IngestException(IncubateFilesTaskExceptionType.FILE_NOT_FOUND)
						.set("path", absPath);
			}
			srcs.add(absPath);
		}

		for (Path src : srcs) {
			// Example: from "/up", target "a" and fileName "x.txt" give src "/up/a/x.txt" and
			// destination "<incubationDir>/<uuid>/a/x.txt".
			FileAction action = renameFactory.create(src, dir.resolve(from.relativize(src)));
			action.init();
			actions.add(action);
		}

		for (FileAction action : actions) {
			action.execute();
			// addFirst makes doRollback undo renames in reverse order of execution.
			completed.addFirst(action);
		}

		contribute(dir.toString());
	}

	@Override
	public void doClose() throws IOException {
		// Passes true along with dir, the UUID subdirectory set in apply.
		io.delete(dir, true);
	}

	@Override
	public void doRollback() throws Exception {
		for (FileAction action : completed) {
			action.undo();
		}
	}

}
