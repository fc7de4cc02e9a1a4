/*
 * Resolves strings and paths against a fixed root and relativizes paths to it; absolute paths pass
 * through unchanged.
 */
package com.obvedor.insync.ingest.util;

import java.nio.file.Path;
import java.nio.file.Paths;

public class PathUtils {
	private Path rootPath;

	public PathUtils(Path rootPath) {
		this.rootPath = rootPath;
	}

	public Path get(String s) {
		return resolve(Paths.get(s));
	}

	public Path resolve(Path other) {
		if (other.isAbsolute()) {
			return other;
		}

		// Root /data with x.json yields /data/x.json.
		return rootPath.resolve(other);
	}

	public Path relativize(Path other) {
		return rootPath.relativize(other);
	}
}
