package com.obvedor.insync.files;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.io.IO;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Deletes a file so that it can be undone. Init moves it to the incubation dir and copies it to
 * the backup dir. Execute deletes the incubated file, and undo restores whichever copy still
 * exists.
 */
public class DeleteAction extends AbstractFileAction {
    
    private Logger logger = LogManager.getLogger(DeleteAction.class);

    /** The io utility */
    private IO io;

    /** The path to the file we want to delete */
    private Path path;

    private Path incubatedPath;


    /** The backed up path */
    private Path backupPath;

    private FileActionUtils utils;

    private boolean force;

    @AssistedInject
    protected DeleteAction(IO io, FileActionUtils utils, @Assisted Path path) {
        this(io, utils, path, false);
        
    }

    @AssistedInject
    protected DeleteAction(IO io, FileActionUtils utils, @Assisted Path path, @Assisted boolean force) {
        super();
        this.io = io;
        this.path = path;
        this.utils = utils;
        this.force = force;
    }

    @Override
    public void doInit() throws IOException, IngestException, Exception {
        // incubate.
        incubatedPath = utils.incubate(path);
        
        // make a backup; without one, the file goes back where it was.
        try {
            // The copy is taken from the incubated path because the file no longer exists at its
            // original path.
            backupPath = utils.backup(incubatedPath);
        } catch (IOException e) {
            io.moveFile(incubatedPath, path);
            throw e;
        }
        
    }

    /**
     * Undo basically moves the file back from the incubation dir to the
     * original location.
     */
    @Override
    protected void doUndo() throws IOException, IngestException, Exception {
        // Before execute the incubated file still exists. After execute, only the backup holds the
        // contents.
        Path recoverPath = incubatedPath.toFile().exists() ? incubatedPath : backupPath; 
        io.moveFile(recoverPath, this.path);
        
        // Once the file is restored the backup has served its purpose, so close finds nothing left
        // to delete.
        if (backupPath.toFile().exists()) {
            logger.debug(MessageFormat.format("Deleting backup file: \"{0}\".", backupPath));
            io.delete(backupPath);
        }
            
    }

    @Override
    protected void doExecute() throws IOException {
        io.delete(incubatedPath, force);
            
    }

    public Path getPath() {
        return path;
    }

    /**
     * Make sure the backup can be cleared from the system
     */
    @Override
    public void close() throws Exception {
        super.close();
        // Undo may already have removed the backup, hence the existence check.
        if (io.exists(backupPath)) {
            io.delete(backupPath);
        }
    }

}
