/*
 * File filters for listings that skip entries named .DS_Store and entries whose names start with
 * .nfs.
 */
package com.obvedor.insync.ingest.io;

import java.io.File;

import org.apache.commons.io.filefilter.IOFileFilter;

public enum FileListingFilter implements IOFileFilter {
    ALL_FILES {
        public boolean accept(File file) {
            return !file.getName().equals(".DS_Store") && !file.getName().startsWith(".nfs");
        }

        // In the two-argument form ALL_FILES rejects every name, while its single-argument form
        // still accepts each file not skipped above.
        public boolean accept(File dir, String name) {
            return false;
        }
    },
    ALL_DIRS {
        public boolean accept(File file) {
            return !file.getName().equals(".DS_Store") && !file.getName().startsWith(".nfs");
        }

        public boolean accept(File dir, String name) {
            return !name.equals(".DS_Store") && !name.startsWith(".nfs");
        }
    },
    /**
     * Applies the same tests as ALL_DIRS in both forms; the two differ only in name.
     */
    ALL_FILES_DIRS {
        public boolean accept(File file) {
            return !file.getName().equals(".DS_Store") && !file.getName().startsWith(".nfs");
        }

        public boolean accept(File dir, String name) {
            return !name.equals(".DS_Store") && !name.startsWith(".nfs");
        }
    }
}
