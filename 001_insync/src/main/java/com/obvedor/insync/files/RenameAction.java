package com.obvedor.insync.files;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.io.IO;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.logging.log4j.Logger;

public class RenameAction extends AbstractFileAction {

	private IO io;
	private Logger logger;
	private Path src;
	private Path dst;
	private Boolean overwrite = false;
	private Path incubatedPath;
	private Path undoFilePath;
	private Path existingBackupPath = null;
	private FileActionUtils utils;

	@AssistedInject
	public RenameAction(IO io, FileActionUtils utils, @Assisted("src") Path src, @Assisted("dst") Path dst, @Assisted("overwrite") Boolean overwrite) {
		this.io = io;
		this.src = src;
		this.dst = dst;
		this.utils = utils;
		this.overwrite = overwrite;
	}
	
	@AssistedInject
	public RenameAction(IO io, FileActionUtils utils, @Assisted("src") Path src, @Assisted("dst") Path dst) {
		this(io, utils, src, dst, false);
	}

	@Override
	public void doInit() throws IOException, IngestException, Exception {
		incubatedPath = utils.incubate(src);
		undoFilePath = incubatedPath;
	}

	@Override
	protected void doUndo() throws IOException, IngestException, Exception {
		io.moveFile(undoFilePath, src);
		if(null != existingBackupPath) {
			io.moveFile(existingBackupPath, dst);
		}
	}

	@Override
	protected void doExecute() throws IOException, IngestException, Exception {
		if(io.exists(dst) && overwrite) {
			existingBackupPath = utils.backup(dst);
		}
		io.moveFile(incubatedPath, dst, overwrite);
		undoFilePath = dst;
	}
	
	@Override
    public void close() throws Exception {
        super.close();
        if(null != existingBackupPath) {
        		io.delete(existingBackupPath, true);
        }
    }

}
