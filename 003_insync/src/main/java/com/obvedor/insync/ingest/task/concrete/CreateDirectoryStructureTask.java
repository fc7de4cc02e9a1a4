/*
 * Builds a directory tree described by a nested configuration and records each directory it makes
 * so rollback can remove them. Each "/children/dir" entry gives a "name". Names are joined onto
 * the parent's path, resolved to an absolute path, and created unless they already exist and
 * overwriting is off. The method then descends into that entry's own children.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.TemplatedIngestConfig;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.PathUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class CreateDirectoryStructureTask extends AbstractTask {
	public static final String NAME_XPATH = "name";
	/**
	 * Queried on each level of the structure, so a directory's subdirectories are listed under its
	 * own children element.
	 */
	public static final String DIRECTORY_XPATH = "/children/dir";
	
	private boolean overwrite = false;
	private TemplatedIngestConfig structure;
	private LinkedList<Path> created;
	private Logger logger;
	private IO io;
	private PathUtils pathUtils;
	
	@Inject
	public CreateDirectoryStructureTask(IO io,
			PathUtils pathUtils,
			IngestLoggerService loggerService,
			@Named("CREATE_DIRECTORY_STRUCTURE_TASK_OVERWRITE") ConfigSetting overwriteSetting,
			@Named("CREATE_DIRECTORY_STRUCTURE_TASK_STRUCTURE") ConfigSetting structureSetting) {
		this.io = io;
		this.logger = loggerService.get(getClass());
		this.created = new LinkedList<>();
		// Any value other than "true", ignoring case, leaves overwriting off.
		this.overwrite = Boolean.parseBoolean(overwriteSetting.asString());
		this.structure = structureSetting.asConfig();
		this.pathUtils = pathUtils;
	}
	
	@Override
	protected void apply() {
		logger.info("Creating directory structure.");
		createRecursively(structure, null);
		logger.info("Created directory structure.");
	}
	
	private void createRecursively(TemplatedIngestConfig structureConfig, Path parentPath) {
		List<TemplatedIngestConfig> configs = structureConfig.configurationsAt(
				DIRECTORY_XPATH);
		for(TemplatedIngestConfig dirConfig : configs) {
			// The path stays relative while it is passed down, and only pathUtils.resolve turns it
			// absolute. For example, "a" under parent "x" becomes "x/a".
			Path path = Paths.get(dirConfig.getString(NAME_XPATH));
			if(parentPath != null)
				path = parentPath.resolve(path);
			
			Path absPath = pathUtils.resolve(path);
			logger.debug(MessageFormat.format("Creating path \"{0}\".", path));
			
			// Existing directories are left alone and not recorded, so rollback never deletes
			// something this task did not create.
			if(io.exists(absPath) && !overwrite) {
				// Path already exists
				logger.debug(path + " already exists, skipping.");
			} else {
				// Path does not exist or overwrite is set, create it
				io.createDir(absPath);
				logger.debug(MessageFormat.format("Created \"{0}\".", absPath));
				// Adding at the head keeps the newest first. After creating "x" and then "x/a",
				// the list is ["x/a","x"], so rollback deletes children before their parents.
				created.addFirst(absPath);
			}
			
			// The recursion runs even when the directory was skipped, so missing children under an
			// existing directory are still created.
			createRecursively(dirConfig, path);
		}
	}
	

	@Override
	public void doRollback() {
		logger.info("Rolling back, deleting created directories.");
		
		if(!created.isEmpty()) {
			// Traverses in stored order, newest creation first.
			for(Path path : created) {
				logger.debug(MessageFormat.format(
						"Deleting directory: \"{0}\".", path));
				io.delete(path, true);
			}
		}
	}
}
