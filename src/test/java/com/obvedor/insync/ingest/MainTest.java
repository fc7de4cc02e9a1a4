/*
 * Starts Main on a copy of the example configuration in a fresh folder per test, and checks that
 * it watches the example pipe and makes that pipe's completed and failed folders. It also checks
 * that main returns when the configuration cannot be loaded.
 */
package com.obvedor.insync.ingest;

import com.obvedor.insync.ingest.entrypoint.Main;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsOnTheExampleConfigurationAndWatchesItsPipe() throws Exception {
		Path root = tmp.getRoot().toPath();
		// fails unless the program's log says it watches the pipe's input folder
		Ingests.start(Ingests.exampleConfig(root, "", null), "example");

		// The example files are copied without folders, so these folders must come from the
		// program.
		assertTrue(Files.isDirectory(root.resolve("pipes/example/completed")));
		assertTrue(Files.isDirectory(root.resolve("pipes/example/failed")));
	}

	@Test
	public void returnsWhenTheConfigurationCannotBeLoaded() {
		// Passes as long as main returns without throwing.
		Main.main(new String[] { tmp.getRoot().toPath().resolve("nonexistent/config.xml").toString() });
	}
}
