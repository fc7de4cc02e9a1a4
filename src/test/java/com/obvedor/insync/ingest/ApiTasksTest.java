/*
 * End-to-end tests of the API tasks: one program runs for the whole class, and each test ingests
 * JSON into a pipe, then checks the returned log, the stage files under the shared temporary root
 * and the actions the StandIn lists at /api. Tests share that root and StandIn, so every ingest
 * uses its own name.
 */
package com.obvedor.insync.ingest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvedor.insync.stubs.StandIn;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApiTasksTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Path root;
	private static StandIn standIn;

	@BeforeClass
	public static void startProgram() throws Exception {
		root = tmp.getRoot().toPath();
		standIn = new StandIn(0, null, null);
		// The breaking pipe runs create, read, stage, then a TestErrorTask by their depends, so
		// every ingest into it is expected to fail; read's endpoint and parse path come from the
		// ingested JSON.
		Ingests.start(Ingests.exampleConfig(root, Ingests.pipe("breaking", "<task name=\"create\" type=\"ApiActionTask\"><endpoint>[=context.stubs]/api/actions</endpoint>"
				+ "<payload>{\"name\": \"[=jsonPath(\"$.name\")]\"}</payload></task>"
				+ "<task name=\"read\" type=\"ApiTask\" depends=\"create\" contributes=\"read\"><method>GET</method>"
				+ "<endpoint>[=context.stubs]/api[=jsonPath(\"$.read\")]</endpoint><parse>[=jsonPath(\"$.parse\")]</parse></task>"
				+ "<task name=\"stage\" type=\"CreateStageTask\" depends=\"read\"><endpoint>[=context.stubs]/api/actions</endpoint>"
				+ "<payload>{\"file\": \"[=jsonPath(\"$.file\")]\", \"stage\": {\"names\": \"new\"}}</payload>"
				+ "<target>stages</target><project-path>projects/2</project-path></task>"
				+ "<task name=\"break\" type=\"TestErrorTask\" depends=\"stage\"/>"), standIn.url()), "breaking", "api");
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
	}

	private static String ingest(String pipe, String name, String json, String folder) throws Exception {
		return Ingests.ingest(root, pipe, name, json, folder);
	}

	/** The action the stand-in holds under the name. */
	private static JSONObject action(String name) throws Exception {
		// Reads the StandIn's /api list and returns the first entry whose name matches; optString
		// lets entries without a name be skipped instead of throwing.
		JSONArray actions = new JSONObject(IOUtils.toString(new URL(standIn.url() + "/api"), "UTF-8")).getJSONArray("data");
		for (int i = 0; i < actions.length(); i++) {
			if (name.equals(actions.getJSONObject(i).optString("name"))) {
				return actions.getJSONObject(i);
			}
		}
		throw new AssertionError("The stand-in holds no action " + name);
	}

	@Test
	public void theApiPipeStoresAnActionReadsItBackAndWritesTheStage() throws Exception {
		String log = ingest("api", "intro", "{\"name\": \"intro\", \"projectNo\": \"1\"}", "completed");

		assertTrue(log, log.contains("Writing stage contents: \"[{\"names\":\"intro\"}]\""));
		assertEquals("intro", new JSONObject(Ingests.read(root.resolve("data/projects/1/stages/intro.json")))
				.getString("names"));
		assertTrue(action("intro").getBoolean("closed"));
	}

	@Test
	public void aFailingLaterTaskUndoesTheActionAndRestoresTheStage() throws Exception {
		// Seeds old names, unlike the new value the stage task writes, so a restored file can be
		// told apart.
		Ingests.write(root.resolve("data/projects/2/stages/s.json"), "{\"names\": \"old\", \"timeline\": [1]}");

		// An empty read leaves the endpoint as the /api list itself, whose data ids the parse path
		// selects.
		String log = ingest("breaking", "undo", "{\"name\": \"undo\", \"read\": \"\", \"parse\": \"$.data[*].id\", "
				+ "\"file\": \"s.json\"}", "failed");

		assertTrue(log, log.contains("Rolled back ApiAction."));
		// The rollback reaches the StandIn too: the created action is flagged undone.
		assertTrue(action("undo").getBoolean("undone"));
		assertEquals("old", new JSONObject(Ingests.read(root.resolve("data/projects/2/stages/s.json"))).getString("names"));

		// A stage file that did not exist before must not be left behind by the failed ingest.
		ingest("breaking", "fresh", "{\"name\": \"fresh\", \"read\": \"\", \"parse\": \"$.data[*].id\", "
				+ "\"file\": \"fresh.json\"}", "failed");
		assertFalse(Files.exists(root.resolve("data/projects/2/stages/fresh.json")));
	}

	@Test
	public void unreadableAnswersAndStagesOutsideTheStageFolderFail() throws Exception {
		// /api/actions/none answers with something that is not a JSON object.
		assertTrue(ingest("breaking", "notjson", "{\"read\": \"/actions/none\", \"parse\": \"$\", \"file\": \"s\"}",
				"failed").contains("JSON is malformed to create an object."));
		// A parse path that selects nothing fails the ingest.
		assertTrue(ingest("breaking", "nothing", "{\"read\": \"\", \"parse\": \"$.data[*].nothing\", \"file\": \"s\"}",
				"failed").contains("Could not parse from $.data[*].nothing"));
		// A stage file name that climbs out with ../ is refused.
		assertTrue(ingest("breaking", "outside", "{\"read\": \"\", \"parse\": \"$.data\", \"file\": \"../x.json\"}",
				"failed").contains("does not resolve to a file inside"));
	}
}
