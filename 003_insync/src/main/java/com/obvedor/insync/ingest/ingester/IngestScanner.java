package com.obvedor.insync.ingest.ingester;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.scanner.Scanner;
import com.obvedor.insync.ingest.util.PathUtils;

import java.nio.file.Path;
import java.util.List;

/**
 * Base scanner of configured Ingester. Only picks up JSON specification files.
 */
public class IngestScanner {

    private Scanner scanner;
    private PathUtils pathUtils;
    private ConfigSetting inputDirSetting;

    /**
     * Constructs an {@link IngestScanner}.
     * 
     * @param scanner         Scanner to scan file system
     * @param pathUtils       Path utilities
     * @param inputDirSetting Input directory setting
     */
    @Inject
    protected IngestScanner(Scanner scanner, PathUtils pathUtils, @Named("INGESTER_INPUT_DIR") ConfigSetting inputDirSetting) {
        this.scanner = scanner;
        this.pathUtils = pathUtils;
        this.inputDirSetting = inputDirSetting;
    }

    /**
     * Scans the configured directory for JSON specification files.
     * 
     * @return A list of Paths found. All are JSON spec files.
     */
    public List<Path> scan() {
        Path pathToScan = pathUtils.get(inputDirSetting.asString());
        return scanner.scan(pathToScan, "json");
    }

}
