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

    private static final Logger logger = LogManager.getLogger(IncubateFilesTask.class);

    private final static String FILENAME_KEY = "fileName";
    private final static String TARGET_KEY = "target";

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
    public IncubateFilesTask(@Named("INCUBATE_FILES_TASK_FROM") ConfigSetting fromSetting,
            @Named("INCUBATE_FILES_TASK_FILES") ConfigSetting filesSetting,
            @Named("FILE_NAME_KEY") ConfigSetting fileNameKeySetting,
            @Named("FILE_TARGET_KEY") ConfigSetting targetKeySetting,
            @Named("INCUBATION_DIR") ConfigSetting incubationDirSetting, IO io, RenameActionFactory renameFactory) {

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

        Path from = (Path) fromSetting.asPath().orElseThrow(() -> new IngestException("No from specified at " + fromSetting.getPath()));

        Path incubationDir = (Path) incubationDirSetting.asPath().orElseThrow(
                () -> new IngestException("No incubation folder specified at " + incubationDirSetting.getPath()));

        List<JSONObject> files = (List) filesSetting.asList()
                .map(fileNames -> fileNames.stream().map(JSONObject::new).collect(Collectors.toList()))
                .orElseThrow(() -> new IngestException("No files to specified at " + filesSetting.getPath()));

        String targetKey = (String) targetKeySetting.asString().orElse(TARGET_KEY);
        String fileNameKey = (String) fileNameKeySetting.asString().orElse(FILENAME_KEY);

        logger.debug(MessageFormat.format("apply(), from = \"{0}\".", from));
        logger.debug(MessageFormat.format("apply(), files = \"{0}\".", files));

        UUID id = UUID.randomUUID();

        dir = incubationDir.resolve(id.toString());

        io.createDir(incubationDir);

        List<Path> srcs = new ArrayList<>();

        for (JSONObject f : files) {

            System.out.println("F = " + f);
            String target = f.getString(targetKey);
            String fileName = f.getString(fileNameKey);

            Path relPath = Paths.get(target, fileName);
            Path absPath = requireInside(from, from.resolve(relPath));

            if (!absPath.toFile().exists()) {
                throw new IngestException(IncubateFilesTaskExceptionType.FILE_NOT_FOUND).set("path", absPath);
            }

            srcs.add(absPath);

        }

        for (Path src : srcs) {

            FileAction action = renameFactory.create(src, dir);

            action.init();

            actions.add(action);

        }

        for (FileAction action : actions) {

            action.execute();

            completed.addFirst(action);

        }

        contribute(incubationDir.toString());

    }

    private static Path requireInside(Path base, Path candidate) throws IngestException {
        Path root = base.toAbsolutePath().normalize();
        if (!candidate.toAbsolutePath().normalize().startsWith(root)) {
            throw new IngestException(MessageFormat.format("Path \"{0}\" is outside \"{1}\".", candidate, base));
        }
        return candidate;
    }

    @Override
    public void doClose() throws IOException {
        io.delete(dir, true);
    }

    @Override
    public void doRollback() throws Exception {
        for (FileAction action : completed) {
            action.undo();
        }
    }

}
