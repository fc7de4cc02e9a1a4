/*
 * Moves configured files from a source directory into target subdirectories of a destination, then
 * optionally sets group and permissions on each moved file. For each file, an NDA object built
 * from the configured server is asked whether the "projectNo" held in the shared ingest state is
 * an NDA project. NDA projects get the project number as group plus the NDA permissions, and other
 * projects get only the plain permissions. All source paths are checked before any action is
 * built, all actions are built before any runs, and rollback undoes executed actions newest first.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.name.Named;
import com.obvedor.insync.files.FileAction;
import com.obvedor.insync.files.GroupActionFactory;
import com.obvedor.insync.files.NDA;
import com.obvedor.insync.files.PermissionsActionFactory;
import com.obvedor.insync.files.RenameActionFactory;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.state.IngestState;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.PathUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class MoveFilesTask extends AbstractTask {

	private static final String FILENAME_KEY = "fileName";
	private static final String TARGET_KEY = "target";
	private static final Logger logger = LogManager
			.getLogger(MoveFilesTask.class);
	private ConfigSetting fromSetting;
	private ConfigSetting toSetting;
	private ConfigSetting filesSetting;
	private String NDAPermissions;
	private String permissions;
	private String NDAServer;
	private String permissionsServer;
	private RenameActionFactory renameFactory;
	private PermissionsActionFactory permissionsFactory;
	private GroupActionFactory groupFactory;
	private List<FileAction> actions;
	private LinkedList<FileAction> completed;
	private PathUtils pathUtils;
	private Boolean overwrite;
	private IngestState state;

	@Inject
	public MoveFilesTask(PathUtils pathUtils,
			@Named("MOVE_FILES_TASK_FROM") ConfigSetting fromSetting,
			@Named("MOVE_FILES_TASK_TO") ConfigSetting toSetting,
			@Named("MOVE_FILES_TASK_NDA_PERMISSIONS") ConfigSetting NDAPermissionsSetting,
			@Named("MOVE_FILES_TASK_NON_NDA_PERMISSIONS") ConfigSetting permissionsSetting,
			@Named("MOVE_FILES_TASK_NDA_SERVER") ConfigSetting NDAServerSetting,
			@Named("MOVE_FILES_TASK_PERMISSIONS_SERVER") ConfigSetting permissionsServerSetting,
			@Named("MOVE_FILES_TASK_FILES") ConfigSetting filesSetting,
			@Named("MOVE_FILES_TASK_OVERWRITE") ConfigSetting overwriteSetting,
			RenameActionFactory renameFactory,
			PermissionsActionFactory permissionsFactory,
			GroupActionFactory groupFactory,
			IngestState state) {
		this.pathUtils = pathUtils;
		this.fromSetting = fromSetting;
		this.toSetting = toSetting;
		// Empty strings stand for "not configured"; an empty permissions string later means no
		// permissions action is created.
		this.NDAPermissions = NDAPermissionsSetting.asString().orElse("");
		this.permissions = permissionsSetting.asString().orElse("");
		this.NDAServer = NDAServerSetting.asString().orElse("");
		this.permissionsServer = permissionsServerSetting.asString().orElse("");
		this.renameFactory = renameFactory;
		this.permissionsFactory = permissionsFactory;
		this.groupFactory = groupFactory;
		this.filesSetting = filesSetting;
		this.state = state;
		this.completed = new LinkedList<>();
		this.actions = new ArrayList<>();
		// Overwrite defaults to false and is passed to each rename action.
		this.overwrite = overwriteSetting.asBoolean().orElse(false);
	}

	/**
	 * Resolved from the setting on every call, and an absent setting raises an IngestException.
	 */
	private Path getFrom() throws IngestException {
		return pathUtils.get(fromSetting.asString().orElseThrow(
				() -> new IngestException("No from specified")));
	}

	private Path getTo() throws IngestException {
		return pathUtils.get(toSetting.asString().orElseThrow(
				() -> new IngestException("No to specified")));
	}

	/**
	 * Parses each list element into a new JSONObject on every call; apply calls this three times
	 * and relies on getting the same order each time.
	 */
	private List<JSONObject> getFiles() throws IngestException {
		return filesSetting
				.asList()
				.map(fileStrs -> fileStrs.stream().map(JSONObject::new)
						.collect(Collectors.toList()))
				.orElseThrow(
						() -> new IngestException(
								"No files to move specified at "
										+ filesSetting.getPath()));
	}

	private static void requireInside(Path base, Path p) throws IngestException {
		if (!p.toAbsolutePath().normalize()
				.startsWith(base.toAbsolutePath().normalize())) {
			throw new IngestException("Path \"" + p
					+ "\" is outside of directory \"" + base + "\"");
		}
	}

	@Override
	protected void apply() throws Exception {
		logger.debug(MessageFormat.format("apply(), files = \"{0}\".",
				getFiles()));

		List<Path> srcs = new ArrayList<Path>();
		for (JSONObject file : getFiles()) {
			String fileName = file.getString(FILENAME_KEY);
			// Only fileName locates the source, so src is from/fileName, and target is used only
			// for the destination.
			Path p = Paths.get(fileName);
			Path src = getFrom().resolve(p);
			requireInside(getFrom(), src);
			logger.debug(MessageFormat.format("moving file {0}", src));
			if (!src.toFile().exists()) {
				throw new IngestException(
						MoveFilesTaskExceptionType.SRC_FILE_NOT_EXISTS).set("file",
						src);
			}
			srcs.add(src);
		}

		// The second loop pairs each file entry with its source by position, so both getFiles
		// calls must list the entries in the same order.
		Iterator<Path> srcsIterator = srcs.iterator();
		NDA nda = new NDA(NDAServer);

		for (JSONObject file : getFiles()) {
			Path src = srcsIterator.next();
			String target = file.getString(TARGET_KEY);
			// Example: to "/archive", target "p1" and src "/drop/scan.tif" give dst
			// "/archive/p1/scan.tif".
			Path dst = getTo().resolve(target).resolve(src.getFileName());
			requireInside(getTo(), dst);
			logger.debug(MessageFormat.format(
					"Creating RenameAction to move \"{0}\" to \"{1}\".", src,
					dst));

			FileAction action;
			// For NDA projects the rename action also receives the group, the NDA permissions and
			// the factories, on top of the separate group and permissions actions queued below.
			if (nda.isNDA((String) state.get("projectNo"))) {
				String group = (String) state.get("projectNo");
				action = renameFactory.create(src, dst, overwrite, group, NDAPermissions, groupFactory,
						permissionsFactory, permissionsServer);
			} else {
				action = renameFactory.create(src, dst, overwrite);
			}
			logger.debug("Created RenameAction");
			// Only rename actions are initialised; group and permissions actions are added without
			// init.
			action.init();
			actions.add(action);

			if (nda.isNDA((String) state.get("projectNo"))) {
				logger.debug("Project is NDA");

				// Setting group
				String group = (String) state.get("projectNo");
				FileAction groupAction = groupFactory.create(dst, group,
						permissionsServer);
				logger.debug("Created groupAction");
				actions.add(groupAction);

				// Setting permissions
				if (!NDAPermissions.equals("")) {
					// Skipped when the NDA permissions string is empty, which leaves only the
					// group change.
					FileAction permissionsAction = permissionsFactory.create(
							dst, NDAPermissions, permissionsServer);
					logger.debug("Created permissionsAction");
					actions.add(permissionsAction);
				}
			} else {
				logger.debug("Project is not NDA");
				if (!permissions.equals("")) {
					FileAction permissionsAction = permissionsFactory.create(
							dst, permissions, permissionsServer);
					logger.debug("Created permissionsAction");
					actions.add(permissionsAction);
				}
			}
		}

		// Start moving files
		for (FileAction action : actions) {
			// Actions run in list order, so each file is moved before its group and permissions
			// changes are applied to dst. An action that throws is not recorded in completed and
			// so is not undone.
			action.execute();
			completed.addFirst(action);
		}

		logger.info("Finished moving files,setting group and permissions.");
	}

	@Override
	public void doRollback() throws Exception {
		for (FileAction action : completed) {
			action.undo();
		}
	}

}
