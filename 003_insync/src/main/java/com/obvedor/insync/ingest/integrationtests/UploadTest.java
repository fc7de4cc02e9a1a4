/*
 * Runs the ingest entry point for upload scenarios. In most tests, assets from the shared assets
 * directory are first queued and copied into the watch folder. The order is fixed: addAsset queues
 * names, prepareAssets copies them, and only then does Main.main receive the config path. The
 * remaining inputs come from the fixtures IntegrationTest picks by method name.
 */
package com.obvedor.insync.ingest.integrationtests;

import com.obvedor.insync.ingest.entrypoint.Main;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the uploading of video resources
 */
public class UploadTest extends IntegrationTest {
	@BeforeClass
	public static void initialize() {

	}

	@Test
	public void test_VideoUpload() throws IOException, InterruptedException {
		// Queuing must come before prepareAssets, which copies only what is already queued; both
		// run after setupParent, so the cleaning step does not remove the copied file.
		this.addAsset("test.mp4");
		this.prepareAssets();

		String[] args = { configPath.toAbsolutePath().toString() };
		Main.main(args);
	}

	@Test
	public void test_NDAVideoUpload() throws IOException, InterruptedException {
		this.addAsset("test.mp4");
		this.prepareAssets();

		String[] args = { configPath.toAbsolutePath().toString() };
		Main.main(args);
	}

	@Test
	public void test_ExistingStageWithComments() throws IOException, InterruptedException {
		this.addAsset("test.mp4");
		this.prepareAssets();

		String[] args = { configPath.toAbsolutePath().toString() };
		Main.main(args);
	}

	@Test
	public void test_HighSpeedUpload() throws IOException, InterruptedException {
		// test-highspeed is copied as a whole directory into the watch folder and keeps its name.
		this.addAsset("test-highspeed");
		this.prepareAssets();

		String[] args = { configPath.toAbsolutePath().toString() };
		Main.main(args);
	}

	@Test
	public void test_RawHighSpeedUpload() throws IOException, InterruptedException {
		this.addAsset("test-highspeed");
		this.prepareAssets();

		String[] args = { configPath.toAbsolutePath().toString() };
		Main.main(args);
	}

	@Test
	public void test_HighSpeedPhotronUpload() throws IOException, InterruptedException {
		this.addAsset("test-highspeed-photron");
		this.prepareAssets();

		String[] args = { configPath.toAbsolutePath().toString() };
		Main.main(args);
	}

	@Test
	public void test_UploadToExisting() throws IOException, InterruptedException {

		// Recomputes the output root; the local configPath below resolves to the same file as the
		// inherited field.
		Path root = Paths.get(testOutputDir.toString()).toAbsolutePath();
		this.addAsset("test_Mobile.mp4");
		this.prepareAssets();

		Path configPath = root.resolve("ingest-config.xml");
		String[] args = { configPath.toAbsolutePath().toString() };
		Main.main(args);

	}

	@Test
	public void test_UploadOverwriteExisting() throws IOException, InterruptedException {

		Path root = Paths.get(testOutputDir.toString()).toAbsolutePath();
		this.addAsset("test_Online.mp4");
		this.prepareAssets();

		Path configPath = root.resolve("ingest-config.xml");
		String[] args = { configPath.toAbsolutePath().toString() };

		Main.main(args);

	}

	@Test
	public void test_MetaUpload() throws IOException, InterruptedException {
		// No assets are queued, so the run sees only the files copied from this test's input
		// directory.
		Path root = Paths.get(testOutputDir.toString()).toAbsolutePath();

		Path configPath = root.resolve("ingest-config.xml");
		String[] args = { configPath.toAbsolutePath().toString() };

		Main.main(args);
	}

	@Test
	public void test_VideoNoTranscodingAction() throws IOException, InterruptedException {
		this.addAsset("test.mp4");
		this.prepareAssets();

		String[] args = { configPath.toAbsolutePath().toString() };
		Main.main(args);
	}

	@Test
	public void test_VideoNoTranscodingActionWithTranscodes() throws IOException, InterruptedException {
		this.addAsset("test.mp4");
		// Two assets queued before one prepareAssets call end up side by side in the watch folder.
		this.addAsset("test_Mobile.mp4");
		this.prepareAssets();

		String[] args = { configPath.toAbsolutePath().toString() };
		Main.main(args);
	}

	@Test
	public void test_InfoUpload() throws IOException, InterruptedException {
		// As in test_MetaUpload, no assets are copied; the input comes only from the fixtures.
		String[] args = { configPath.toAbsolutePath().toString() };
		Main.main(args);
	}

	@Test
	public void test_H5MUpload() throws IOException, InterruptedException {
		this.addAsset("test.h5m");
		this.prepareAssets();

		String[] args = { configPath.toAbsolutePath().toString() };
		Main.main(args);
	}

	@Test
	public void test_PhotoUpload() throws IOException, InterruptedException {
		// Three files are queued, and copyAssets copies them in the order they were added.
		this.addAsset("test.jpg");
		this.addAsset("test.xmp");
		this.addAsset("test.nef");
		this.prepareAssets();

		String[] args = { configPath.toAbsolutePath().toString() };
		Main.main(args);
	}
}
