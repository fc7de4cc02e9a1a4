/*
 * Renames files or folders below a configured base directory, following a JSON array of entries
 * that each give an "old" and a "new" location. Every entry is checked and turned into a rename
 * action from the factory before any action runs, so a missing source or a path outside the base
 * ends the task with nothing renamed. Actions that ran are kept newest first, so rollback undoes
 * them in reverse order and close reaches only those.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.files.FileAction;
import com.obvedor.insync.files.RenameActionFactory;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.task.AbstractTask;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class RenameFilesTask extends AbstractTask {

    private static final Logger logger = LogManager.getLogger(RenameFilesTask.class);

    private static final String OLD_KEY = "old";
    private static final String NEW_KEY = "new";
    private static final String FILE_NAME_KEY = "fileName";
    private static final String FILE_TARGET_KEY = "target";

    private ConfigSetting fromSetting;
    private ConfigSetting inputSetting;

    private RenameActionFactory renameFactory;

    /**
     * Planned actions in input order; completed gets each one only after its execute returns.
     */
    private List<FileAction> actions;
    private LinkedList<FileAction> completed;

    @Inject
    public RenameFilesTask(@Named("RENAME_FILES_TASK_FROM") ConfigSetting fromSetting,
            @Named("RENAME_FILES_TASK_INPUT") ConfigSetting inputSetting, RenameActionFactory renameFactory) {
        this.fromSetting = fromSetting;
        this.inputSetting = inputSetting;
        this.renameFactory = renameFactory;
        this.actions = new ArrayList<FileAction>();
        this.completed = new LinkedList<FileAction>();

    }

    @Override
    protected void apply() throws Exception {
        // Both settings are read only here, so a missing value fails the task when it runs, not
        // when it is built.
        Path from = fromSetting.asPath()
                .orElseThrow(() -> new IngestException("No from specified at " + fromSetting.getPath()));
        JSONArray input = inputSetting.asJSONArray()
                .orElseThrow(() -> new IngestException("No inputs specified at " + inputSetting.getPath()));

        // Each entry must hold "old" and "new" objects with "target" and "fileName" strings;
        // org.json throws if any is missing.
        for (int i = 0; i < input.length(); i++) {
            JSONObject container = input.getJSONObject(i);

            JSONObject oldF = container.getJSONObject(OLD_KEY);
            JSONObject newF = container.getJSONObject(NEW_KEY);

            // Paths are relative to the specified from parameter.
            String oldTarget = oldF.getString(FILE_TARGET_KEY);
            String oldName = oldF.getString(FILE_NAME_KEY);
            // Target "shows" and name "ep1" give the relative path shows/ep1, which is then
            // resolved against from.
            Path oldRelPath = Paths.get(oldTarget, oldName);
            Path oldAbsPath = resolveWithin(from, oldRelPath);

            String newTarget = newF.getString(FILE_TARGET_KEY);
            String newName = newF.getString(FILE_NAME_KEY);
            Path newRelPath = Paths.get(newTarget, newName);
            Path newAbsPath = resolveWithin(from, newRelPath);

            // Checked while planning, before any rename runs, so a source that would only appear
            // through an earlier entry's rename counts as missing.
            if (!oldAbsPath.toFile().exists()) {
                throw new IngestException(RenameFilesTaskExceptionType.FILE_NOT_FOUND).set("path", oldAbsPath);
            }

            actions.add(renameFactory.create(oldAbsPath, newAbsPath));

            // After the folder rename, a file old/clip/clip.avi sits at new/show/clip.avi; this
            // extra action, queued after the folder move, renames it to new/show/show.avi.
            if (oldAbsPath.toFile().isDirectory()) {
                Path possibleAviPath = oldAbsPath.resolve(oldAbsPath.getFileName() + ".avi");
                if (possibleAviPath.toFile().exists()) {
                    Path newIncorrectName = newAbsPath.resolve(oldAbsPath.getFileName() + ".avi");
                    Path newCorrectName = newAbsPath.resolve(newAbsPath.getFileName() + ".avi");
                    actions.add(renameFactory.create(newIncorrectName, newCorrectName));
                }
            }

            logger.info(MessageFormat.format("Adding action to rename \"{0}\" to \"{1}\".", oldAbsPath, newAbsPath));
        }

        // If an action throws, it is not added to completed, so rollback undoes only the renames
        // that finished.
        for (FileAction action : actions) {
            action.execute();
            this.completed.addFirst(action);
        }
    }

    /**
     * Normalizing before startsWith catches "..": with base /data, "../x" becomes /x and is
     * rejected, and since the check compares whole path parts, /data2 is rejected too.
     */
    private static Path resolveWithin(Path base, Path relPath) throws IngestException {
        Path root = base.toAbsolutePath().normalize();
        Path resolved = base.resolve(relPath);
        if (!resolved.toAbsolutePath().normalize().startsWith(root)) {
            throw new IngestException("Path \"" + relPath + "\" is outside of " + base);
        }
        return resolved;
    }

    @Override
    public void doRollback() throws Exception {
        for (FileAction action : this.completed) {
            action.undo();
        }
    }

    @Override
    public void doClose() throws Exception {
        for (FileAction action : this.completed) {
            action.close();
        }
    }

}
