package com.obvedor.insync.files;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.util.PathUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Moves and copies files into the configured incubation and backup directories, under names that
 * do not collide with each other.
 */
public class FileActionUtils {

    /**
     * The directory in which back-up files are placed.
     */
    private Path backupDir;

    /**
     * The incubation directory is the dir used for storing temporary files used
     * by the fileactions
     */
    private Path incubationDir;

    /** Utility to execute path operations */
    private PathUtils pathUtils;

    /** IO utility methods */
    private IO io;

    @Inject
    public FileActionUtils(IO io, PathUtils pathUtils,
        @Named("BACKUP_DIR") ConfigSetting backupDirSetting,
        @Named("INCUBATION_DIR") ConfigSetting incubationDirSetting) {
        this.io = io;
        this.pathUtils = pathUtils;

        this.incubationDir = this.pathUtils.get(ConfigUtils.requiredString(incubationDirSetting));
        this.backupDir = this.pathUtils.get(ConfigUtils.requiredString(backupDirSetting));
    }
    
    public Path incubate(Path file) throws IOException,
        IngestException, Exception {
        // A random UUID and an underscore go before the file name, so two files both named
        // report.xml land on different paths.
        Path newPath = incubationDir.resolve(UUID.randomUUID() + "_" + file.getFileName());
        io.moveFile(file, newPath, true);
        return newPath;
    }
    
    /**
     * Creates a backup of the provided path
     * @param file
     * @return the path of the backup copy
     * @throws IOException 
     */
    public Path backup(Path file) throws IOException {
        // The backup is a copy, so the file being backed up stays where it is.
        Path newPath = backupDir.resolve(UUID.randomUUID() + "_" + file.getFileName());
        io.copyFile(file, newPath, true);
        return newPath;
    }
}
