/*
 * Guice assisted-inject factory for GroupAction; the @Assisted names let Guice tell its two String
 * arguments apart.
 */
package com.obvedor.insync.files;

import com.google.inject.assistedinject.Assisted;

import java.nio.file.Path;

public interface GroupActionFactory {
	public GroupAction create(@Assisted("path") Path path, @Assisted("group") String group, @Assisted("permissionsServer") String permissionsServer);
}
