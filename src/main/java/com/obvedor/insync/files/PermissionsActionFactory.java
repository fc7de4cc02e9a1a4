/*
 * Guice assisted-inject factory for PermissionsAction; the @Assisted names let Guice tell its two
 * String arguments apart.
 */
package com.obvedor.insync.files;

import com.google.inject.assistedinject.Assisted;

import java.nio.file.Path;

public interface PermissionsActionFactory {
	public PermissionsAction create(@Assisted("path") Path path, @Assisted("permissions") String permissions, @Assisted("permissionsServer") String permissionsServer);
}
