/*
 * End-to-end tests of the file tasks: one program runs for the class with an extra incubate pipe,
 * and each test lays out files under drop and projects in the shared temporary root, ingests JSON,
 * and checks the log, where files ended up, and their POSIX permissions and group, which needs a
 * Unix file system.
 */
package com.obvedor.insync.ingest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvedor.insync.stubs.StandIn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTasksTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Path root;
	private static StandIn standIn;

	@BeforeClass
	public static void startProgram() throws Exception {
		root = tmp.getRoot().toPath();
		// jobs.json, listing 1234 and 4321, is written first and its result handed to the StandIn;
		// these are the project numbers of the moves expected to complete.
		standIn = new StandIn(0, Ingests.write(root.resolve("jobs.json"), "{\"jobs\": [1234, 4321]}"), null);
		Ingests.start(Ingests.exampleConfig(root, Ingests.pipe("incubate", "<task name=\"incubate\" "
				+ "type=\"IncubateFilesTask\" contributes=\"dir\"><from>drop</from><files>[=jsonPath(\"$.files\")]</files>"
				+ "</task><task name=\"incubated\" type=\"FilesExistTask\" depends=\"incubate\"><dir>[=state.dir]</dir>"
				+ "<files>[=jsonPath(\"$.files\")]</files></task>"), standIn.url()), "incubate", "files");
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
	}

	private static String ingest(String pipe, String name, String json, String folder) throws Exception {
		return Ingests.ingest(root, pipe, name, json, folder);
	}

	/**
	 * Builds one-file ingest JSON with target docs and no renames or uploads; extra goes before
	 * the closing brace, so it must start with a comma: files("77", "c.txt", "") gives
	 * {"projectNo": "77", "files": [{"fileName": "c.txt", "target": "docs"}], "rename": [],
	 * "upload": {}}.
	 */
	private static String files(String projectNo, String fileName, String extra) {
		return "{\"projectNo\": \"" + projectNo + "\", \"files\": [{\"fileName\": \"" + fileName
				+ "\", \"target\": \"docs\"}], \"rename\": [], \"upload\": {}" + extra + "}";
	}

	@Test
	public void theFilesPipeMovesRenamesDatesAndDeletesWithGroupAndPermissions() throws Exception {
		Ingests.write(root.resolve("drop/docs/a.txt"), "a");
		Ingests.write(root.resolve("drop/photos/old.txt"), "old");
		// Only the JPEG start and end markers, so there is no EXIF date to find.
		Files.write(root.resolve("drop/photos/plain.jpg"), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		Files.write(root.resolve("drop/photos/photo.jpg"), exifJpeg("2019:05:04 10:20:30"));

		String log = ingest("files", "job", "{\"projectNo\": \"1234\", "
				+ "\"files\": [{\"fileName\": \"a.txt\", \"target\": \"docs\"}], "
				+ "\"rename\": [{\"old\": {\"target\": \"docs\", \"fileName\": \"a.txt\"}, "
				+ "\"new\": {\"target\": \"docs\", \"fileName\": \"b.txt\"}}], "
				+ "\"upload\": {\"files\": [{\"fileName\": \"photo.jpg\", \"target\": \"p\"}, "
				+ "{\"fileName\": \"plain.jpg\", \"target\": \"p\"}]}, "
				+ "\"delete\": [{\"target\": \"photos\", \"fileName\": \"old.txt\"}]}", "completed");

		Path moved = root.resolve("projects/1234/docs/b.txt");
		// rw-r----- is 640 and rwxr-x--- is 750; the group is the project number 1234, and the
		// boxed int compares equal to the Integer that unix:gid gives.
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(moved)));
		assertEquals(1234, Files.getAttribute(moved, "unix:gid", LinkOption.NOFOLLOW_LINKS));
		assertEquals("rwxr-x---", PosixFilePermissions.toString(
				Files.getPosixFilePermissions(root.resolve("projects/1234"))));
		// Moving its only file also removes the emptied drop/docs.
		assertFalse(Files.exists(root.resolve("drop/docs")));
		assertFalse(Files.exists(root.resolve("drop/photos/old.txt")));
		// The EXIF date is logged reformatted, while plain.jpg's missing date is only logged and
		// the ingest still completes.
		assertTrue(log, log.contains("\"dateTimeRecordingStart\": \"2019-05-04T10:20:30.0000000Z\""));
		assertTrue(log, log.contains("Could not extract EXIF date from file plain.jpg"));

		Ingests.write(root.resolve("drop/docs/i.txt"), "i");
		Ingests.write(root.resolve("drop/docs/j.txt"), "j");
		Ingests.write(root.resolve("drop/photos/i.txt"), "i");
		// the next task finds the files in the folder the incubation contributes
		ingest("incubate", "incubated", "{\"files\": [{\"fileName\": \"i.txt\", \"target\": \"docs\"}, "
				+ "{\"fileName\": \"j.txt\", \"target\": \"docs\"}, {\"fileName\": \"i.txt\", \"target\": \"photos\"}]}",
				"completed");
		assertFalse(Files.exists(root.resolve("drop/docs/i.txt")));
		assertFalse(Files.exists(root.resolve("drop/docs/j.txt")));
	}

	@Test
	public void aFolderMovedOntoAFullOneIsMovedFileByFileWithGroupAndPermissions() throws Exception {
		// sub exists at both ends, so the move has to merge into the existing folder.
		Ingests.write(root.resolve("drop/docs/sub/x.txt"), "x");
		Ingests.write(root.resolve("projects/4321/docs/sub/y.txt"), "y");

		ingest("files", "folder", files("4321", "sub", ", \"overwrite\": true, \"delete\": []"), "completed");

		assertEquals("x", Ingests.read(root.resolve("projects/4321/docs/sub/x.txt")));
		assertEquals("rw-r-----", PosixFilePermissions.toString(
				Files.getPosixFilePermissions(root.resolve("projects/4321/docs"))));
	}

	@Test
	public void brokenIngestsAreFiledAsFailedWithWhyAndTheirFilesPutBack() throws Exception {
		Ingests.write(root.resolve("drop/docs/c.txt"), "new");
		Ingests.write(root.resolve("drop/docs/g.txt"), "g");
		Ingests.write(root.resolve("projects/77/docs/c.txt"), "existing");

		// Four failures, one cause each: a missing source, a name climbing out of the folder, a
		// projectNo the JSON validation rejects, and an existing target, whose content must
		// survive.
		assertTrue(ingest("files", "missing", files("77", "missing.txt", ""), "failed").contains("File does not exist!"));
		assertTrue(ingest("files", "outside", files("77", "../../c.txt", ""), "failed").contains("is outside"));
		assertTrue(ingest("files", "invalid", files("x7", "c.txt", ""), "failed").contains("Error occured validating JSON."));
		assertTrue(ingest("files", "exists", files("77", "c.txt", ""), "failed").contains("FileAlreadyExistsException"));
		assertEquals("existing", Ingests.read(root.resolve("projects/77/docs/c.txt")));

		// g.txt itself could move, but failNotExists makes deleting the absent gone.txt fail; the
		// log tags the failing task and g.txt must be back in drop.
		String log = ingest("files", "gone", files("77", "g.txt", ", \"failNotExists\": true, "
				+ "\"delete\": [{\"target\": \"photos\", \"fileName\": \"gone.txt\"}]"), "failed");
		assertTrue(log, log.contains("{task=delete}"));
		assertEquals("g", Ingests.read(root.resolve("drop/docs/g.txt")));
	}

	/** A JPEG that holds only an EXIF original date. */
	private static byte[] exifJpeg(String date) {
		// Little-endian TIFF: header II, 42, first IFD at 8; that IFD's one 12-byte entry, tag
		// 0x8769, points to a sub-IFD at 26 (8+2+12+4), whose tag 0x9003 entry gives 20 ASCII
		// bytes at 44 (26+18); the 19-character date plus NUL ends at 64.
		ByteBuffer tiff = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		tiff.put("II".getBytes()).putShort((short) 42).putInt(8);
		tiff.putShort((short) 1).putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(26).putInt(0);
		tiff.putShort((short) 1).putShort((short) 0x9003).putShort((short) 2).putInt(20).putInt(44).putInt(0);
		tiff.put((date + "\0").getBytes(StandardCharsets.US_ASCII));
		ByteBuffer jpeg = ByteBuffer.allocate(84).order(ByteOrder.BIG_ENDIAN);
		// APP1 length 72 counts its own 2 bytes, the 6-byte Exif header and the 64 TIFF bytes.
		jpeg.putShort((short) 0xFFD8).putShort((short) 0xFFE1).putShort((short) 72).put("Exif\0\0".getBytes());
		return jpeg.put(tiff.array()).putShort((short) 0xFFD9).array();
	}
}
