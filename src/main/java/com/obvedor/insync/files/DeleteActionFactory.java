/*
 * Guice assisted factory for DeleteAction; create without force passes false.
 */
package com.obvedor.insync.files;

import java.nio.file.Path;

public interface DeleteActionFactory {
    public DeleteAction create(Path path);

    public DeleteAction create(Path path, boolean force);
}
