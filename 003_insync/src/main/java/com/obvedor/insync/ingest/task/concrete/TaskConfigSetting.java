/*
 * Declares an annotation that carries one required string element, a setting path.
 */
package com.obvedor.insync.ingest.task.concrete;

public @interface TaskConfigSetting {
    /**
     * Has no default, so every use must supply a path.
     */
    String path();
}
