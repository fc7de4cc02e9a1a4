/*
 * Checks that every configured file exists below a root directory and fails on the first one that
 * is missing or whose path leaves the root. Each entry is a JSON object whose "target" and
 * "fileName" are joined under the root. Only io.exists is consulted, so the task deletes or moves
 * nothing.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.task.AbstractTask;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class FilesExistTask extends AbstractTask {

    private static final Logger logger = LogManager.getLogger(FilesExistTask.class);
    private IO io;
    private String dir;
    private JSONArray files;

    @Inject
    public FilesExistTask(IO io, @Named("FILES_EXIST_TASK_DIR") ConfigSetting dirSetting, @Named("FILES_EXIST_TASK_FILES") ConfigSetting filesSetting) {
        this.io = io;
        dir = ConfigUtils.requiredPath(dirSetting).toString();
        // The setting is required and parsed here, so text that is not a JSON array makes the
        // constructor throw.
        files = new JSONArray(ConfigUtils.requiredString(filesSetting));
    }

    @Override
    public void apply() throws IngestException {
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            // Example: root "/in", target "a" and fileName "b.txt" check "/in/a/b.txt"; a target
            // of "../x" normalizes outside the root and is rejected.
            Path filePath = requireInside(Paths.get(dir), Paths.get(dir, file.getString("target"), file.getString("fileName")));
            logger.info("Checking if " + filePath + " exists!");
            if (!io.exists(filePath)) {
                // Reuses the delete task's missing-file error type and attaches the checked path.
                throw new IngestException(DeleteFilesTaskExceptionType.FILE_NO_EXISTS).set("path", filePath);
            }
        }
    }

    private static Path requireInside(Path base, Path candidate) throws IngestException {
        Path root = base.toAbsolutePath().normalize();
        if (!candidate.toAbsolutePath().normalize().startsWith(root)) {
            throw new IngestException("Path \"" + candidate + "\" is outside \"" + base + "\".");
        }
        return candidate;
    }
}
