/*
 * Walks the nested dir entries of the structure config, creating each directory relative to its
 * parent. It records the directories it creates, newest first, so that rollback can remove them.
 * After the tree is built, it checks the project number kept in the shared ingest state against
 * the NDA server. For each top-level entry it queues a group action and/or a permissions action,
 * then runs every queued action in order. Rollback only deletes recorded directories; it does not
 * undo the file actions.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.files.FileAction;
import com.obvedor.insync.files.GroupActionFactory;
import com.obvedor.insync.files.NDA;
import com.obvedor.insync.files.PermissionsActionFactory;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.state.IngestState;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.PathUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Recurses an XML structure and creates the corresponding directories.
 */
public class CreateDirectoryStructureTask extends AbstractTask {

	private static final Logger logger = LogManager.getLogger(CreateDirectoryStructureTask.class);

	public static final String NAME_XPATH = "name";
	/**
	 * Evaluated relative to each config node, so the same path finds child entries at every level
	 * of the tree.
	 */
	public static final String DIRECTORY_XPATH = "/children/dir";

	private boolean overwrite = false;
	private final InterpolatedIngestConfig structure;
	// Absolute Paths of created dirs (existing dirs are only added if overwrite is true)
	private final LinkedList<Path> created;
	/**
	 * An empty string means the setting is absent; the permission strings are compared against ""
	 * before being used.
	 */
	private final String NDAPermissions, permissions, NDAServer, permissionsServer;
	private NDA nda;
	private final PermissionsActionFactory permissionsFactory;
	private final GroupActionFactory groupFactory;
	private final IngestState state;
	// List of permissions and group actions to be executed at the end
	// (After creating structure)
	// All those actions mean that the task is no longer reversible.
	private final List<FileAction> actions;

	private final IO io;
	private final PathUtils pathUtils;

	@Inject
	public CreateDirectoryStructureTask(
			IO io,
			PathUtils pathUtils,
			@Named("CREATE_DIRECTORY_STRUCTURE_TASK_OVERWRITE") ConfigSetting overwriteSetting,
			@Named("CREATE_DIRECTORY_STRUCTURE_TASK_STRUCTURE") ConfigSetting structureSetting,
			@Named("CREATE_DIRECTORY_STRUCTURE_TASK_NDA_PERMISSIONS") ConfigSetting NDAPermissionsSetting,
			@Named("CREATE_DIRECTORY_STRUCTURE_TASK_NON_NDA_PERMISSIONS") ConfigSetting permissionsSetting,
			@Named("CREATE_DIRECTORY_STRUCTURE_TASK_NDA_SERVER") ConfigSetting NDAServerSetting,
			@Named("CREATE_DIRECTORY_STRUCTURE_TASK_PERMISSIONS_SERVER") ConfigSetting permissionsServerSetting,
			PermissionsActionFactory permissionsFactory,
			GroupActionFactory groupFactory,
			IngestState state) {
		this.io               = io;
		this.created          = new LinkedList<Path>();
		this.overwrite        = overwriteSetting.asBoolean().orElse(false);
		// The structure setting is required and holds the nested directory configuration walked
		// below.
		this.structure        = ConfigUtils.requiredConfig(structureSetting);
		this.NDAPermissions        = NDAPermissionsSetting.asString().orElse("");
		this.permissions      = permissionsSetting.asString().orElse("");
		this.NDAServer        = NDAServerSetting.asString().orElse("");
		this.permissionsServer = permissionsServerSetting.asString().orElse("");
		this.pathUtils        = pathUtils;
		this.permissionsFactory	  = permissionsFactory;
		this.groupFactory =  groupFactory;
		this.state = state;
		this.actions = new ArrayList<>();
	}

	@Override
	protected void apply() throws IngestException, IOException, Exception {
		logger.info("Creating directory structure.");
		// A null parent keeps top-level names relative; they are resolved to absolute paths inside
		// createRecursively.
		createRecursively(structure, null);
		logger.info("Created directory structure.");

		this.nda = new NDA(NDAServer);

		// Only top-level entries get group or permission actions here; nested directories are not
		// visited in this loop.
		List<InterpolatedIngestConfig> configs = structure.configurationsAt(DIRECTORY_XPATH);

		for (InterpolatedIngestConfig dirConfig : configs) {
			Path path = this.pathUtils.get(dirConfig.getString(NAME_XPATH));

			// The state value "projectNo" is cast to String and is checked again for each entry.
			if (this.nda.isNDA((String) this.state.get("projectNo"))) {
				logger.info("Project is NDA");

				String group = (String) this.state.get("projectNo");

				// For an NDA project, a group action named after the project number is always
				// queued, and it uses the permissions server.
				FileAction groupAction = this.groupFactory.create(path, group, this.permissionsServer);
				this.actions.add(groupAction);

				// NDA permissions are queued only when that setting is non-empty; for projects
				// that are not NDA, the non-NDA permissions follow the same rule.
				if (!this.NDAPermissions.equals("")) {
					FileAction permissionsAction = this.permissionsFactory.create(path, this.NDAPermissions,
							this.permissionsServer);
					logger.debug("Created permissionsAction");
					this.actions.add(permissionsAction);
				}
			} else {
				if (!this.permissions.equals("")) {
					FileAction permissionsAction = this.permissionsFactory.create(path, this.permissions,
							this.permissionsServer);
					logger.debug("Created permissionsAction");
					this.actions.add(permissionsAction);
				}
			}
		}

		// Runs only after every directory exists; if an action throws, the actions after it do not
		// run.
		for (FileAction action : this.actions) {
			action.execute();
		}
	}

	private void createRecursively(InterpolatedIngestConfig structureConfig, Path parentPath) throws IOException,
			IngestException {

		// Directory entries directly below this level.
		List<InterpolatedIngestConfig> configs = structureConfig.configurationsAt(DIRECTORY_XPATH);

		for (InterpolatedIngestConfig dirConfig : configs) {
			Path path = Paths.get(dirConfig.getString(NAME_XPATH));

			if (parentPath != null) {
				// For example, parent "a" and name "b" give "a/b"; this relative path is passed on
				// to the children.
				path = parentPath.resolve(path);
			}

			Path absPath = this.pathUtils.resolve(path);

			logger.debug(MessageFormat.format("Creating path \"{0}\".", path));

			// An existing directory is skipped unless overwrite is set. With overwrite, it is
			// created again and recorded, so rollback will delete it as well.
			if (io.exists(absPath) && !overwrite) {
				logger.debug(path + " already exists, skipping.");
			} else {
				this.io.createDir(absPath);
				logger.debug(MessageFormat.format("Created \"{0}\".", absPath));
				// addFirst puts children ahead of their parents: creating "a" and then "a/b" gives
				// [a/b, a], so rollback removes the child first.
				created.addFirst(absPath);
			}

			// The recursion continues even when this directory was skipped, so missing children of
			// an existing directory are still created.
			createRecursively(dirConfig, path);
		}
	}

	@Override
	public void doRollback() throws IOException {
		logger.info("Rolling back, deleting created directories.");
		// Each recorded path is deleted with the recursive flag, in the child-first order that
		// addFirst built.
		if (!created.isEmpty()) for (Path path : created) {
			logger.debug(MessageFormat.format("Deleting directory: \"{0}\".", path));
			this.io.delete(path, true);
		}
	}
}
