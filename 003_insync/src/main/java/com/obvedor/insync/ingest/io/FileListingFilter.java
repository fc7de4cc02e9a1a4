/*
 * Supplies three commons-io file filters that reject any entry named ".DS_Store" or whose name
 * starts with ".nfs" and accept the rest. ConcreteIO's list uses ALL_FILES_DIRS for entries and
 * ALL_DIRS for descent by default, and its listFiles uses ALL_FILES.
 */
package com.obvedor.insync.ingest.io;

import java.io.File;

import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * This enum serves as a filter/predicate for commons-io file listing operations.
 * Entries named ".DS_Store" or starting with ".nfs" are never accepted.
 */
public enum FileListingFilter implements IOFileFilter {

    ALL_FILES {
        @Override
        public boolean accept(File file) {
            // Only the prefix counts: ".nfs01" is rejected, while "a.nfs" passes.
            return !file.getName().equals(".DS_Store") && !file.getName().startsWith(".nfs");
        }
        @Override
        public boolean accept(File dir, String name) {
            // Unlike the other constants, this name-based overload rejects everything, so only the
            // File overload admits entries.
            return false;
        }
    },
    ALL_DIRS {
        @Override
        public boolean accept(File file) {
            return !file.getName().equals(".DS_Store") && !file.getName().startsWith(".nfs");
        }
        @Override
        public boolean accept(File dir, String name) {
            return !name.equals(".DS_Store") && !name.startsWith(".nfs");
        }
    },
    ALL_FILES_DIRS {
        @Override
        public boolean accept(File file) {
            return !file.getName().equals(".DS_Store") && !file.getName().startsWith(".nfs");
        }

        // The same name test appears in five accept methods; changing the excluded names means
        // editing each copy.
        @Override
        public boolean accept(File dir, String name) {
            return !name.equals(".DS_Store") && !name.startsWith(".nfs");
        }
    }
    ;

}
