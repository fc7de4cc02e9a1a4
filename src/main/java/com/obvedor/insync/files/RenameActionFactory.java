/*
 * Guice assisted factory for RenameAction. The @Assisted names bind each argument to the matching
 * constructor parameter, which is needed because several share the type Path or String.
 */
package com.obvedor.insync.files;

import com.google.inject.assistedinject.Assisted;

import java.nio.file.Path;

public interface RenameActionFactory {
    public RenameAction create(@Assisted("src") Path src, @Assisted("dst") Path dst,
        @Assisted("overwrite") Boolean overwrite);

    public RenameAction create(@Assisted("src") Path src, @Assisted("dst") Path dst);

    /**
     * With empty group and permissions, RenameAction does a plain move and the factories go
     * unused.
     */
    public RenameAction create(@Assisted("src") Path src, @Assisted("dst") Path dst,
        @Assisted("overwrite") Boolean overwrite, @Assisted("group") String group,
        @Assisted("permissions") String permissions,
        @Assisted("groupActionFactory") GroupActionFactory groupActionFactory,
        @Assisted("permissionsFactory") PermissionsActionFactory permissionsFactory,
        @Assisted("permissionsServer") String permissionsServer);
}
