/*
 * Checks that every configured file exists below a configured directory and stops on the first one
 * that does not. Each entry of the JSON array setting supplies a target subfolder and a file name.
 * These are joined under the directory and confined to it before the existence check.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.files.DeleteActionFactory;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
import com.obvedor.insync.ingest.task.AbstractTask;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class FilesExistTask extends AbstractTask {
	private IO io;
	private Logger logger;
	private Path dir;
	private JSONArray files;

	@Inject
	public FilesExistTask(IO io, 
			IngestLoggerService loggerService, 
			DeleteActionFactory deleteFactory, 
			@Named("ROOT_DIR") ConfigSetting rootDirSetting,
			@Named("FILES_EXIST_TASK_DIR") ConfigSetting dirSetting,
			@Named("FILES_EXIST_TASK_FILES") ConfigSetting filesSetting) {
		logger = loggerService.get(this.getClass());
		this.io = io;
		dir = dirSetting.asPath();
		files = new JSONArray(filesSetting.asString());
	}

	@Override
	public void apply() {
		for( int i=0; i<files.length(); i++ ) {
			JSONObject file = files.getJSONObject(i);
			
			Path filePath = within(dir, Paths.get(dir.toString(), file.getString("target"), file.getString("fileName")));
			logger.info("Checking if " + filePath + " exists!");
			if( !io.exists(filePath) ) {
				// Entries after the missing one are not checked, and the exception carries the
				// resolved path under the key "path".
				throw new UncheckedIngestException(DeleteFilesTaskExceptionType.FILE_NO_EXISTS).set("path", filePath);
			}
		}
	}

	/**
	 * Both paths are made absolute and normalized before comparing, so "dir/../etc/x" is rejected;
	 * Path.startsWith compares whole name elements, so "/data2" does not count as under "/data".
	 */
	private static Path within(Path base, Path path) {
		Path root = base.toAbsolutePath().normalize();
		if( !path.toAbsolutePath().normalize().startsWith(root) ) {
			throw new IllegalArgumentException(MessageFormat.format("Path \"{0}\" lies outside \"{1}\".", path, base));
		}
		return path;
	}
}
