/*
 * Resolves the backup and incubation folders once, from injected settings, and parks files in them
 * under fresh names. Each name is a random UUID plus "_" plus the original file name, so "a.txt"
 * becomes "<uuid>_a.txt" and repeated names never collide. incubate moves the file, while backup
 * copies it and leaves the source in place.
 */
package com.obvedor.insync.files;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.util.PathUtils;

import java.nio.file.Path;
import java.util.UUID;

public class FileActionUtils
{
	private Path backupFolder, incubationFolder;

	private IO io;

	@Inject
	public FileActionUtils(IO io, PathUtils pathUtils, @Named("BACKUP_DIR") ConfigSetting backupDirSetting, @Named("INCUBATION_DIR") ConfigSetting incubationDirSetting)

	{
		this.io = io;
		this.backupFolder = pathUtils.get(backupDirSetting.asString()); 
		this.incubationFolder = pathUtils.get(incubationDirSetting.asString());
	}


	public Path getBackupFolder()
	{
		return backupFolder;
	}

	public Path getIncubationFolder()
	{
		return incubationFolder;
	}
	
	public Path incubate(Path file)
	{
		Path newPath = incubationFolder.resolve(UUID.randomUUID() + "_" + file.getFileName());
		io.moveFile(file, newPath, true);
		return newPath;
	}
	
	public Path backup(Path file)
	{
		Path newPath = backupFolder.resolve(UUID.randomUUID() + "_" + file.getFileName());
		io.copyFile(file, newPath, true);
		return newPath;
	}
}
