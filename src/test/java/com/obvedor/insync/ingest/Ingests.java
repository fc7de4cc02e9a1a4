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

	/**
	 * Copies the example folder's files into the folder, the configuration with the given pipes
	 * added to its own, its root in the folder and pointed at the stand-in's address when one is
	 * given.
	 */
	public static Path exampleConfig(Path dir, String pipes, String stubs) throws IOException {
		try (Stream<Path> files = Files.list(Paths.get("example"))) {
			// Only regular files are copied, not subfolders. Files.copy fails if a file already
			// exists, so each folder can take the example only once.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				Files.copy(file, dir.resolve(file.getFileName()));
			}
		}
		// Each replace needs the exact text from the example configuration; if that text is
		// absent, the configuration is left unchanged without any error.
		String config = read(dir.resolve("config.xml")).replace("</pipes>", pipes + "</pipes>")
				.replace("<root>example/data</root>", "<root>" + dir.resolve("data") + "</root>");
		if (stubs != null) {
			config = config.replace("http://127.0.0.1:8099", stubs);
		}
		return Files.write(dir.resolve("config.xml"), config.getBytes("UTF-8"));
	}

	/** A pipe of the given name whose folders stand in pipes/{name}, with the tasks. */
	public static String pipe(String name, String tasks) {
		return "<pipe name=\"" + name + "\"><folders>" + folder(name, "input") + folder(name, "completed")
				+ folder(name, "failed") + "</folders><tasks>" + tasks + "</tasks></pipe>";
	}

	private static String folder(String pipe, String name) {
		return "<folder name=\"" + name + "\">pipes/" + pipe + "/" + name + "</folder>";
	}

	/** Drops an ingest into the pipe and returns the log it is filed with in the pipe's folder. */
	public static String ingest(Path root, String pipe, String name, String json, String folder) throws Exception {
		write(root.resolve("pipes/" + pipe + "/input/" + name + ".json"), json);
		// The log is found by the ingest's name plus "_" and the ".log" suffix in the expected
		// folder. If the ingest was filed in another folder, the wait times out after 30 seconds.
		return read(await(root.resolve("pipes/" + pipe + "/" + folder), name + "_", ".log"));
	}

	/** Writes a file, and the folders it stands in. */
	public static Path write(Path file, String contents) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.write(file, contents.getBytes("UTF-8"));
	}

	/**
	 * Runs Main on the configuration in a thread that ends with the test's JVM, and waits until it
	 * watches the input folders of the given pipes.
	 */
	public static void start(Path config, String... pipes) throws Exception {
		Thread app = new Thread(() -> Main.main(new String[] { config.toString() }));
		// A daemon thread, so the test JVM can exit even though Main keeps watching its folders.
		app.setDaemon(true);
		app.start();
		for (String pipe : pipes) {
			// The program logs to logs/ingest.log next to the configuration.
			awaitLog(config.getParent(), "Watching pipe input dir " + config.resolveSibling("pipes/" + pipe + "/input"));
		}
	}

	/** Waits up to 30 seconds for a file whose name ends with the suffix to stand in the folder. */
	public static Path await(Path dir, String suffix) throws Exception {
		return await(dir, "", suffix);
	}

	/** Waits up to 30 seconds for a file whose name has the prefix and suffix to stand in the folder. */
	public static Path await(Path dir, String prefix, String suffix) throws Exception {
		// 300 tries 100 ms apart make the 30 seconds. When several files match, the first one in
		// listing order is returned.
		for (int i = 0; i < 300; i++) {
			if (Files.isDirectory(dir)) {
				try (Stream<Path> files = Files.list(dir)) {
					// The prefix is checked on the file name, the suffix on the whole path.
					Path found = files.filter(f -> f.getFileName().toString().startsWith(prefix)
							&& f.toString().endsWith(suffix)).findFirst().orElse(null);
					if (found != null) {
						return found;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Nothing ending with " + suffix + " in " + dir);
	}

	/** Waits up to 30 seconds for the program's log in the folder to hold the text, and returns it. */
	public static String awaitLog(Path dir, String text) throws Exception {
		// Waits up to 30 seconds for the log file to appear, then up to another 30 for the text.
		Path log = await(dir.resolve("logs"), "ingest.log");
		for (int i = 0; i < 300; i++) {
			if (read(log).contains(text)) {
				return read(log);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("The program's log does not say " + text);
	}

	public static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), "UTF-8");
	}
}
