package com.obvedor.insync.files;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.io.IO;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.logging.log4j.Logger;

/**
 * Moves src to dst so that it can be undone. Init incubates src. Execute backs up an existing dst
 * when overwriting, then moves the incubated file there. Undo moves the file back to src and
 * restores the backup to dst.
 */
public class RenameAction extends AbstractFileAction {

    /** The io utility */
    private IO io;

    private Logger logger;

    /** The source file which should be renamed/moved */
    private Path src;

    /** The destination file where it has to be moved to. */
    private Path dst;

    /**
     * Set this true if you want to overwrite existing files at the
     * destination.
     */
    private Boolean overwrite = false;

    /**
     * Set the usergroup of the move file.
     */
    private String group = "";

    /**
     * Set the permissions of the move file.
     */
    private String permissions = "";

    /**
     * Used for moving files to, for correcting their group permissions.
     */
    private GroupActionFactory groupActionFactory;

    /**
     * Used for moving files to, for correcting their file permissions.
     */
    private PermissionsActionFactory permissionsFactory;

    /**
     * The server that sets the group and permissions.
     */
    private String permissionsServer;

    /**
     * The incubation directory is the directory where files are initially
     * moved to. When all incubation has succeeded, the files are moved.
     */
    private Path incubatedPath;

    /** This is where the undo file lives */
    private Path undoFilePath;

    /**
     * Stays null unless execute backed up an existing destination. Undo and close rely on that.
     */
    private Path existingBackupPath;

    /** Utility instance of the file action utils */
    private FileActionUtils utils;

    @AssistedInject
    public RenameAction(IO io, FileActionUtils utils, @Assisted("src") Path src,
        @Assisted("dst") Path dst, @Assisted("overwrite") Boolean overwrite) {
        // Empty group and permissions select the plain move in doExecute, so the null factories
        // are never used on this path.
        this(io, utils, src, dst, overwrite, "", "", null, null, "");
    }

    @AssistedInject
    public RenameAction(IO io, FileActionUtils utils, @Assisted("src") Path src,
        @Assisted("dst") Path dst) {
        this(io, utils, src, dst, false, "", "", null, null, "");
    }

    @AssistedInject
    public RenameAction(IO io, FileActionUtils utils, @Assisted("src") Path src,
        @Assisted("dst") Path dst, @Assisted("overwrite") Boolean overwrite,
        @Assisted("group") String group, @Assisted("permissions") String permissions,
        @Assisted("groupActionFactory") GroupActionFactory groupActionFactory,
        @Assisted("permissionsFactory") PermissionsActionFactory permissionsFactory,
        @Assisted("permissionsServer") String permissionsServer) {
        super();
        // params
        this.io = io;
        this.src = src;
        this.dst = dst;
        this.utils = utils;
        this.overwrite = overwrite;
        this.group = group;
        this.permissions = permissions;

        this.existingBackupPath = null;

        this.groupActionFactory = groupActionFactory;
        this.permissionsFactory = permissionsFactory;
        this.permissionsServer = permissionsServer;
    }

    @Override
    public void doInit() throws IOException,
        IngestException, Exception {
        incubatedPath = utils.incubate(src);
        // Until execute has moved the file, undo has to fetch it from the incubation dir.
        undoFilePath = this.incubatedPath;
    }

    @Override
    protected void doUndo() throws IOException, IngestException,
        Exception {

        io.moveFile(undoFilePath, src);

        // now put the other files back
        if (existingBackupPath != null) {
            // This runs after the file has left dst, so the old destination file can take its
            // place again.
            io.moveFile(existingBackupPath, dst);
        }
    }

    @Override
    protected void doExecute() throws IOException, IngestException,
        Exception {

        // make a backup (if needed)
        if (io.exists(dst) && overwrite) {
            existingBackupPath = utils.backup(dst);
        }

        // If either group or permissions is non-empty, the move goes through the factories and the
        // permissions server.
        if (group.equals("") && permissions.equals("")) {
            io.moveFile(incubatedPath, dst, overwrite);
        } else {
            io.moveFile(incubatedPath, dst, overwrite, group, permissions, groupActionFactory,
                permissionsFactory, permissionsServer);
        }

        // After the move the file lives at dst, so undo must move it from there back to src.
        undoFilePath = dst;
    }

    @Override
    public void close() throws Exception {
        super.close();
        // The backup is kept until close so that undo can still restore the old destination file.
        if (existingBackupPath != null) {
            io.delete(existingBackupPath, true);
        }
    }
}
