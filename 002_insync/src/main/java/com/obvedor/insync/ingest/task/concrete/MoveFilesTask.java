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
    private final static String FILENAME_KEY = "fileName";
    private final static String TARGET_KEY = "target";
    private static final Logger logger = LogManager.getLogger(MoveFilesTask.class);
    private ConfigSetting fromSetting;
    private ConfigSetting toSetting;
    private ConfigSetting filesSetting;
    private String NDAPermissions;
    private String permissions;
    private String NDAServer;
    private RenameActionFactory renameFactory;
    private PermissionsActionFactory permissionsFactory;
    private GroupActionFactory groupFactory;
    private List<FileAction> actions;
    private LinkedList<FileAction> completed;
    private PathUtils pathUtils;
    private Boolean overwrite;
    private IngestState state;
    @Inject
    public MoveFilesTask(
            PathUtils pathUtils,
            @Named("MOVE_FILES_TASK_FROM") ConfigSetting fromSetting,
            @Named("MOVE_FILES_TASK_TO") ConfigSetting toSetting,
            @Named("MOVE_FILES_TASK_NDA_PERMISSIONS") ConfigSetting NDAPermissionsSetting,
            @Named("MOVE_FILES_TASK_NON_NDA_PERMISSIONS") ConfigSetting permissionsSetting,
            @Named("MOVE_FILES_TASK_NDA_SERVER") ConfigSetting NDAServerSetting,
            @Named("MOVE_FILES_TASK_FILES") ConfigSetting filesSetting,
            @Named("MOVE_FILES_TASK_OVERWRITE") ConfigSetting overwriteSetting,
            RenameActionFactory renameFactory,
            PermissionsActionFactory permissionsFactory,
            GroupActionFactory groupFactory,
            IngestState state
    ) {
        this.pathUtils = pathUtils;
        this.fromSetting = fromSetting;
        this.toSetting = toSetting;
        this.NDAPermissions = (String)NDAPermissionsSetting.asString().orElse("");
        this.permissions =  (String)permissionsSetting.asString().orElse("");
        this.NDAServer = (String)NDAServerSetting.asString().orElse("");
        this.renameFactory = renameFactory;
        this.permissionsFactory = permissionsFactory;
        this.groupFactory = groupFactory;
        this.filesSetting = filesSetting;
        this.state = state;
        completed = new LinkedList<>();
        actions = new ArrayList<>();
        this.overwrite = (Boolean)overwriteSetting.asBoolean().orElse(false);
    }


    private Path getFrom() throws IngestException {
        return pathUtils.get((String) fromSetting.asString().orElseThrow(
                () -> new IngestException("No from specified")));
    }

    private Path getTo() throws IngestException {
        return pathUtils.get((String) toSetting.asString().orElseThrow(
                () -> new IngestException("No to specified")));
    }

    private static Path requireInside(Path base, Path candidate) throws IngestException {
        Path root = base.toAbsolutePath().normalize();
        if (!candidate.toAbsolutePath().normalize().startsWith(root)) {
            throw new IngestException(MessageFormat.format("Path \"{0}\" is outside \"{1}\".", candidate, base));
        }
        return candidate;
    }

    private List<JSONObject> getFiles() throws IngestException {
        return (List) filesSetting.asList()
                .map(fileStrs -> fileStrs.stream().map(JSONObject::new).collect(Collectors.toList()))
                .orElseThrow(() -> new IngestException(
                        "No files to move specified at " + filesSetting.getPath()));
    }

    @Override
    protected void apply() throws Exception {
        logger.debug(MessageFormat.format("apply(), files = \"{0}\".", getFiles()));

        List<Path> srcs = new ArrayList<>();

        // Check if all file exist.
        for (JSONObject file: getFiles()) {
            String fileName = file.getString(FILENAME_KEY);
            Path p = Paths.get(fileName);
            Path src = requireInside(getFrom(), getFrom().resolve(p));
            logger.debug(MessageFormat.format("moving file {0}", src));
            if (!src.toFile().exists()) {
                throw new IngestException(MoveFilesTaskExceptionType.SRC_FILE_NOT_EXISTS).set("file", src);
            }

            srcs.add(src);

        }
        Iterator<Path> srcsIterator = srcs.iterator();
        NDA nda = new NDA(NDAServer);
        for (JSONObject file: getFiles()) {
            Path src = srcsIterator.next();
            String target = file.getString(TARGET_KEY);
            Path dst = requireInside(getTo(), getTo().resolve(target).resolve(src.getFileName()));

            logger.debug(MessageFormat.format("Creating RenameAction to move \"{0}\" to \"{1}\".", src, dst));

            FileAction action;
            if (nda.isNDA((String) state.get("projectNo"))) {
                String group = "\"" + state.get("projectNo") + " projectteam\"";
                action = renameFactory.create(src, dst, overwrite, group, NDAPermissions, groupFactory, permissionsFactory);
            } else {
                action = renameFactory.create(src, dst, overwrite);
            }
            logger.debug("Created RenameAction");
            action.init();

            actions.add(action);

            if (nda.isNDA((String) state.get("projectNo"))) {
                logger.debug("Project is NDA");
                String group = "\"" + state.get("projectNo") + " projectteam\"";
                FileAction groupAction = groupFactory.create(dst, group);
                logger.debug("Created groupAction");
                actions.add(groupAction);
                if (!NDAPermissions.equals("")) {
                    FileAction permissionsAction = permissionsFactory.create(dst, NDAPermissions);
                    logger.debug("Created permissionsAction");
                    actions.add(permissionsAction);
                }
            } else {
                logger.debug("Project is not NDA");
                if (!permissions.equals("")) {
                    FileAction permissionsAction = permissionsFactory.create(dst, permissions);
                    logger.debug("Created permissionsAction");
                    actions.add(permissionsAction);
                }
            }

        }

        for (FileAction action : actions) {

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
