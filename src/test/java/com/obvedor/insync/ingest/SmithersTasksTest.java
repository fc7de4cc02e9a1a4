/*
 * Tests the video tasks against StandIn, an HTTP server in the same JVM that holds Smithers nodes
 * in a map and serves the transcoding profiles. Once per class, it starts on a free port, and the
 * program starts on the example configuration pointed at it. That configuration gains a "breaking"
 * pipe, whose transcode task is followed by a failing one, and startup waits until the
 * unreference, videos and breaking pipes are watched. Ingest tests read the stored nodes back over
 * HTTP, while the last two build the program's Guice injector directly. All tests share one node
 * store, so each uses its own project number.
 */
package com.obvedor.insync.ingest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.ProvisionException;
import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.config.InterpolatedIngestConfigFactory;
import com.obvedor.insync.ingest.di.ConfigModule;
import com.obvedor.insync.ingest.di.IngestApplicationModule;
import com.obvedor.insync.ingest.di.TranscodingProfiles;
import com.obvedor.insync.ingest.io.ConcreteIO;
import com.obvedor.insync.ingest.smithers.Smithers;
import com.obvedor.insync.ingest.xml.XMLUtils;
import com.obvedor.insync.stubs.StandIn;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class SmithersTasksTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Path root;
	private static StandIn standIn;

	@BeforeClass
	public static void startProgram() throws Exception {
		// A subfolder, because the last two tests copy the configuration into folders of their
		// own, and Files.copy in exampleConfig throws when a file is already there.
		root = tmp.newFolder().toPath();
		// Port 0 picks a free port, and with a null jobs file /nda answers an empty job list.
		standIn = new StandIn(0, null, Paths.get("example/transcoding-profiles.xml"));
		// The transcode target is built from the ingest's projectNo, and "break" depends on
		// "transcode", so it fails only after the videos are stored. The server's address replaces
		// the configuration's default one.
		Ingests.start(Ingests.exampleConfig(root, Ingests.pipe("breaking", "<task name=\"transcode\" "
				+ "type=\"TranscodeVideosTask\" contributes=\"transcoded\"><input>[=jsonPath()]</input><files><set>$.upload.files[*]</set></files>"
				+ "<smithers-target>domain/insync/user/[=jsonPath(\"$.projectNo\")]</smithers-target></task>"
				+ "<task name=\"break\" type=\"TestErrorTask\" depends=\"transcode\"/>"), standIn.url()),
				"unreference", "videos", "breaking");
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
	}

	private static String ingest(String pipe, String name, String json) throws Exception {
		return Ingests.ingest(root, pipe, name, json, "completed");
	}

	private static String smithers(String path) throws Exception {
		try {
			// A 404 from a URL stream surfaces as FileNotFoundException, so a missing node reads
			// as an empty string.
			return IOUtils.toString(new URL(standIn.url() + "/smithers/" + path), "UTF-8");
		} catch (FileNotFoundException e) {
			return "";
		}
	}

	/** The example configuration in the folder, loaded as Main loads it, with the stand-in at the address. */
	private static InterpolatedIngestConfig config(Path folder, String stubs) throws Exception {
		// Loaded through the same factory ConfigModule binds, with exampleConfig first writing the
		// configuration into the folder.
		return Guice.createInjector(new ConfigModule()).getInstance(InterpolatedIngestConfigFactory.class)
				.create(Ingests.exampleConfig(folder, "", stubs));
	}

	/**
	 * Only the two files targeting "videos" are raw video, with frame rates 25 and 30; notes.txt
	 * targets "docs".
	 */
	private static String videos(String projectNo) {
		return "{\"projectNo\": \"" + projectNo + "\", \"upload\": {\"files\": ["
				+ "{\"fileName\": \"clip.mov\", \"target\": \"videos\", \"fileType\": \"raw\", \"frameRate\": 25}, "
				+ "{\"fileName\": \"talk.mp4\", \"target\": \"videos\", \"fileType\": \"raw\", \"frameRate\": 30}, "
				+ "{\"fileName\": \"notes.txt\", \"target\": \"docs\"}]}}";
	}

	@Test
	public void videosAreStoredWithATranscodePerProfileUnderAUserThatIsCreatedFirst() throws Exception {
		String log = ingest("videos", "v", videos("1"));

		String stored = smithers("domain/insync/user/1/video");
		// Two video nodes, clip and talk, are listed under user 1; notes.txt is not stored.
		assertTrue(stored, stored.contains("<totalResultsAvailable>2</totalResultsAvailable>"));
		// Transcodes are written under the data root that exampleConfig moved into the test
		// folder.
		assertTrue(stored, stored.contains("<filename>" + root.resolve("data") + "/videos/talk_360p.mp4</filename>"));
		assertTrue(log, log.contains("\"smithersRef\": \"domain/insync/user/1/video/clip/rawvideo/2\""));
		assertTrue(log, log.contains("\"fileName\": \"talk_720p.mp4\""));
		// No transcoded file name starts with "notes_", so the docs file is not transcoded.
		assertFalse(log, log.contains("notes_"));
	}

	@Test
	public void referencesAreDeletedWithTheVideosTheyLeaveEmpty() throws Exception {
		ingest("videos", "w", videos("2"));

		String user = "domain/insync/user/2/video/";
		// Removes all three of clip's rawvideos, talk's third, and one under a video that does not
		// exist; the ingest must still complete.
		ingest("unreference", "u", "{\"refs\": [\"" + user + "clip/rawvideo/1\", \"" + user + "clip/rawvideo/2\", \""
				+ user + "clip/rawvideo/3\", \"" + user + "talk/rawvideo/3\", \"" + user + "none/rawvideo/1\"]}");

		// clip is left with no rawvideo, so the whole video is deleted and a GET finds nothing.
		assertEquals("", smithers(user + "clip"));
		assertEquals("", smithers(user + "talk/rawvideo/3"));
		// talk keeps rawvideo 2, so the video itself stays.
		assertTrue(smithers(user + "talk").contains("<rawvideo id=\"2\">"));
	}

	@Test
	public void aFailingLaterTaskDeletesTheVideosItStoredButNotTheRawvideosThatWereThere() throws Exception {
		ingest("videos", "x", videos("4"));

		// Reuses clip and adds new.mov; "break" then fails, so the ingest is filed as failed.
		Ingests.ingest(root, "breaking", "y", "{\"projectNo\": \"4\", \"upload\": {\"files\": ["
				+ "{\"fileName\": \"clip.mov\", \"target\": \"videos\", \"fileType\": \"raw\", \"frameRate\": 25}, "
				+ "{\"fileName\": \"new.mov\", \"target\": \"videos\", \"fileType\": \"raw\", \"frameRate\": 25}]}}", "failed");

		// The rawvideo stored for clip by the earlier ingest outlives the rollback.
		assertTrue(smithers("domain/insync/user/4/video/clip").contains("<rawvideo id=\"2\">"));
		assertEquals("", smithers("domain/insync/user/4/video/new"));
	}

	@Test
	public void aPropertiesInsertUnderAMissingUserMakesTheUserFirstAndAnAddressIsReadAsOne() throws Exception {
		Path folder = tmp.newFolder().toPath();
		Injector injector = Guice.createInjector(new IngestApplicationModule(config(folder, standIn.url()), folder));
		// The node path has six parts, more than four, so StandIn answers 403 unless its parent
		// domain/insync/user/3 exists. No other test makes user 3, so insert must create it first.
		injector.getInstance(Smithers.class).insert("domain/insync/user/3/video/clip", injector
				.getInstance(XMLUtils.class).toDocument("<fsxml><properties><title>t</title></properties></fsxml>"));

		assertTrue(smithers("domain/insync/user/3/video/clip").contains("<title>t</title>"));
		// Paths.get keeps the HTTP address as a path string; ConcreteIO is expected to fetch it
		// and return the profiles file unchanged.
		assertEquals(Ingests.read(Paths.get("example/transcoding-profiles.xml")),
				new ConcreteIO().readFileToString(Paths.get(standIn.url() + "/profiles")));
	}

	@Test
	public void transcodingProfilesThatDoNotAnswerStopTheTask() throws Exception {
		int closed;
		// The socket takes a free port and is closed again, so nothing listens there for the
		// request.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		Path folder = tmp.newFolder().toPath();
		try {
			// Asking for the profiles document makes the injector read it from the closed port.
			Guice.createInjector(new IngestApplicationModule(config(folder, "http://127.0.0.1:" + closed), folder))
					.getInstance(Key.get(Document.class, TranscodingProfiles.class));
			fail("The profiles were read from a closed port");
		} catch (ProvisionException e) {
			// Guice wraps the failure, so the connection error sits two causes down.
			assertTrue(e.getCause().getCause() instanceof ConnectException);
		}
	}
}
