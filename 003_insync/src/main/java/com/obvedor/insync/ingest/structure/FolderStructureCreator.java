/*
 * Makes sure the configured root directory and each configured ingest directory exist, creating
 * any that are missing. Both settings are read once in the constructor, and create() checks and
 * creates the root first, then each ingest directory in list order.
 */
package com.obvedor.insync.ingest.structure;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.logging.LoggerService;
import com.obvedor.insync.ingest.util.PathUtils;

import java.nio.file.Path;
import java.util.List;

import org.apache.log4j.Logger;

public class FolderStructureCreator {

	private String root;
	private List<String> handlerFolders;
	private PathUtils pathUtils;

	private IO io;
	private Logger logger;

	@Inject
	public FolderStructureCreator(
		IO io,
		LoggerService loggerService,
		PathUtils pathUtils,
		@Named("ROOT_DIR") ConfigSetting mediamixRoot,
		@Named("INGEST_DIRS") ConfigSetting handlerFolders
	) {

		this.io = io;

		this.logger = loggerService.get(this.getClass());

		this.root = mediamixRoot.asString();
		this.handlerFolders = handlerFolders.asStrings();
		this.pathUtils = pathUtils;

	}

	public void create() {

		this.logger.info("Checking to see if folder structure is there, if it isn't it should be created!");

		Path rootPath = this.pathUtils.get(this.root);

		// Existing directories are left untouched, so repeated calls create nothing new.
		if (!this.io.exists(rootPath)) {

			this.logger.info("Path \"" + this.root + "\" doesn't exist, creating it!");
			this.io.createDir(rootPath);
			this.logger.info("Created \"" + this.root + "\".");

		}

		// Ingest directories are resolved on their own through pathUtils, not joined onto the
		// root; an empty list creates nothing beyond the root.
		for (String p : this.handlerFolders) {

			Path path = this.pathUtils.get(p);
			if (!this.io.exists(path)) {

				this.logger.info("Path \"" + p + "\" doesn't exist, creating it!");
				this.io.createDir(path);
				this.logger.info("Created \"" + p + "\".");

			}

		}

	}

}
