package com.obvedor.insync.ingest;

import com.obvedor.insync.ingest.entrypoint.Main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Starts the program the way its start command does, on a configuration in a folder of the test's
 * own, and waits for what it files.
 */
public class Ingests {

	/** Copies the example configuration into the folder, with the given pipes added to its own. */
	public static Path exampleConfig(Path dir, String pipes) throws IOException {
		String config = read(Paths.get("example/config.xml")).replace("</pipes>", pipes + "</pipes>");
		return Files.write(dir.resolve("config.xml"), config.getBytes("UTF-8"));
	}

	/** Runs Main on the configuration in a thread that ends with the test's JVM. */
	public static void start(Path config) {
		Thread app = new Thread(() -> Main.main(new String[] { config.toString() }));
		app.setDaemon(true);
		app.start();
	}

	/** Waits up to 30 seconds for a file whose name ends with the suffix to stand in the folder. */
	public static Path await(Path dir, String suffix) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (Files.isDirectory(dir)) {
				try (Stream<Path> files = Files.list(dir)) {
					Path found = files.filter(f -> f.toString().endsWith(suffix)).findFirst().orElse(null);
					if (found != null) {
						return found;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Nothing ending with " + suffix + " in " + dir);
	}

	/** Waits up to 30 seconds for the program's log in the folder to hold the text. */
	public static String awaitLog(Path dir, String text) throws Exception {
		Path log = await(dir.resolve("logs"), "ingest.log");
		for (int i = 0; i < 300 && !read(log).contains(text); i++) {
			Thread.sleep(100);
		}
		return read(log);
	}

	public static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), "UTF-8");
	}
}
