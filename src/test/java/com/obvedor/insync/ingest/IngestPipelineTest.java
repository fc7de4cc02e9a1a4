/*
 * Runs the ingest program end to end and also drives its task sorter, task executor and
 * IngestState directly. Before any test runs, one program instance starts in a daemon thread on
 * the example configuration in a class-wide temporary folder. That configuration gains a "failing"
 * pipe, whose TestErrorTask "break" depends on a TestTask "wait". The two pipeline tests drop a
 * JSON file into a pipe's input folder and read the log that comes back in the completed or failed
 * folder. The other tests build executors and states by hand and check the IngestException type
 * each error raises.
 */
package com.obvedor.insync.ingest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.di.Scope;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.state.IngestState;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.task.TaskExceptionType;
import com.obvedor.insync.ingest.task.TaskExecutor;
import com.obvedor.insync.ingest.task.TasksSorter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IngestPipelineTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Path root;

	@BeforeClass
	public static void startProgram() throws Exception {
		root = tmp.getRoot().toPath();
		// Passing null for the address keeps the configuration's own one. start returns only once
		// the log says both pipes' input folders are watched, so no ingest is dropped before the
		// program can see it.
		Ingests.start(Ingests.exampleConfig(root, Ingests.pipe("failing", "<task name=\"wait\" type=\"TestTask\"/>"
				+ "<task name=\"break\" type=\"TestErrorTask\" depends=\"wait\"/>"), null), "failing", "example");
	}

	@Test
	public void anIngestWhoseTasksPassIsCompletedWithTheContributionsInItsLog() throws Exception {
		// Waits up to 30 seconds for a log named hello_*.log in the completed folder and fails
		// with an AssertionError if none appears.
		String log = Ingests.ingest(root, "example", "hello", "{\"name\": \"World\"}", "completed");
		assertTrue(Files.exists(root.resolve("pipes/example/completed/hello.json")));
		// the shout task's input is the greet task's contribution
		assertTrue(log, log.contains("Attempting to format string Hello, World!"));
	}

	@Test
	public void anIngestWithAFailingTaskIsFiledAsFailedAfterRollback() throws Exception {
		String log = Ingests.ingest(root, "failing", "broken", "{}", "failed");
		assertTrue(Files.exists(root.resolve("pipes/failing/failed/broken.json")));
		// The failing ingest's log names the task that broke, here the one depending on "wait".
		assertTrue(log, log.contains("{task=break}"));
		assertTrue(log, log.contains("Rolling back, encountered an error!"));
	}

	@Test
	public void dependencyAndContributionErrorsAreReported() throws Exception {
		TasksSorter sorter = new TasksSorter();
		// "a" depends on "nobody", which is not in the list.
		assertError(TaskExceptionType.MISSING_DEPENDENCY_ERROR,
				() -> sorter.sort(Arrays.asList(executor("a", "nobody"))));
		// "a" and "b" each depend on the other, so neither can go first.
		assertError(TaskExceptionType.CYCLIC_DEPENDENCY_ERROR,
				() -> sorter.sort(Arrays.asList(executor("a", "b"), executor("b", "a"))));
		// "a" depends on "b", so "b" is sorted first.
		assertEquals("b", sorter.sort(Arrays.asList(executor("a", "b"), executor("b", null))).get(0).getName());
		// tasks with no order between them keep the order they are configured in
		assertEquals("b", sorter.sort(Arrays.asList(executor("a", null), executor("b", null), executor("c", "a")))
				.get(1).getName());

		// The task contributes a value, but the argument after the type is null, and execution is
		// expected to fail with NO_CONTRIB_DEF_ERROR.
		TaskExecutor contributing = new TaskExecutor(() -> new AbstractTask() {
			@Override
			protected void apply() {
				contribute("value");
			}
		}, InterpolatedIngestConfig.builder().build(), "a", null, "Test", null, new Scope());
		assertError(TaskExceptionType.NO_CONTRIB_DEF_ERROR,
				() -> contributing.execute(IngestState.builder(Paths.get("/ingest.json")).build()));
	}

	@Test
	public void aLaterValueReplacesAnEarlierOneAndCompletedTasksTellStatesApart() {
		IngestState state = IngestState.builder(Paths.get("/ingest.json")).put("key", "old").build();
		// of copies the state into a new builder, and a later put on the same key wins.
		assertEquals("new", IngestState.of(state).put("key", "new").build().get("key"));
		// A copy that differs only in its completed tasks must not equal the original.
		assertNotEquals(state, IngestState.of(state).addCompletedTask(new AbstractTask() {
			@Override
			protected void apply() {
			}
		}).build());
	}

	/**
	 * The sorter tests give only a name, a dependency and a type; supplier, config and scope stay
	 * null.
	 */
	private static TaskExecutor executor(String name, String depends) {
		return new TaskExecutor(null, null, name, depends, "TestTask", null, null);
	}

	/**
	 * Runnable cannot throw checked exceptions, and sort and execute may throw them.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only on an IngestException of that type. If nothing is thrown, fail raises an
	 * AssertionError that is not caught, and any other exception propagates.
	 */
	private static void assertError(TaskExceptionType type, Call call) throws Exception {
		try {
			call.run();
			fail("Expected " + type);
		} catch (IngestException e) {
			assertEquals(type, e.getType());
		}
	}
}
