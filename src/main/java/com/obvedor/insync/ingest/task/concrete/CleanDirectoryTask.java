/*
 * Deletes the configured directory, but only when io.listFiles on it returns an empty list. If the
 * directory holds entries it is kept and the count is logged. If the path is missing or is not a
 * directory, nothing changes.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.task.AbstractTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Removes a directory if it contains no files recursively.
 *
 */
public class CleanDirectoryTask extends AbstractTask {

  private static final Logger logger = LogManager.getLogger(CleanDirectoryTask.class);
  private Path dir;
  private IO io;

  @Inject
  public CleanDirectoryTask(@Named("CLEAN_DIRECTORY_TASK_DIR") ConfigSetting dirSetting, IO io) {
    // The directory setting is required and is read as a Path.
    this.dir = ConfigUtils.requiredPath(dirSetting);
    this.io = io;
  }

  @Override
  protected void apply() throws IOException, IngestException {
    logger.info(MessageFormat.format("Cleaning directory \"{0}\".", dir));
    File dirFile = dir.toFile();
    // A path that exists as a regular file also takes the "already removed" branch and is left
    // alone.
    if (dirFile.exists() && dirFile.isDirectory()) {
      // Whether empty subdirectories count as entries depends on io.listFiles; the directory is
      // deleted only when the returned list is empty.
      List<Path> files = io.listFiles(dir, true);
      if (files.isEmpty()) {
    	logger.info(MessageFormat.format("Directory \"{0}\" is empty, cleaning it.", dir));
        // The recursive flag also removes any empty subdirectories along with the directory.
        io.delete(dir, true);
      }
      else {
    	logger.info(MessageFormat.format("Directory \"{0}\" is not empty, contains {1} files, keeping it.", dir, files.size()));
      }
    }
    else {
      logger.info(MessageFormat.format("Directory \"{0}\" is already removed, skipping.", dir));
    }
  }
}
