/*
 * Provides the shared fixture for ingest integration tests: before each test it resets a working
 * directory and two remote services to a state chosen by test class and method name, so a subclass
 * test only runs the ingest entry point on the prepared config. The constructor reads hosts,
 * ports, paths and a key from a .env file, derives service URLs and builds one caching HTTP
 * client. setupParent then exports those values as environment variables, replaces the output
 * directory's content with the test's input directory, resets the smithers domain and imports a
 * JSON seed into the API. Queued assets are copied only when a test calls prepareAssets, which
 * runs after this setup, so the cleaning step does not remove them.
 */
package com.obvedor.insync.ingest.integrationtests;

import io.github.cdimascio.dotenv.Dotenv;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.cache.CacheConfig;
import org.apache.http.impl.client.cache.CachingHttpClients;
import org.junit.Before;
import org.junit.Rule;
import org.junit.contrib.java.lang.system.EnvironmentVariables;
import org.junit.rules.ExpectedException;
import org.junit.rules.TestName;

public abstract class IntegrationTest {

	/**
	 * The placeholders are the test class's simple name and the method name; for
	 * UploadTest.test_VideoUpload this gives
	 * src/test/resources/integrationtests/UploadTest/test_VideoUpload.
	 */
	public static String TEST_INPUT_DIR_TEMPLATE = "src/test/resources/integrationtests/%s/%s";
	/**
	 * Per-test fixture files; when one is absent, the same-named file under FILES_PATH is used
	 * instead.
	 */
	public static String SMITHERS_FILE_TEMPLATE = "src/test/resources/integrationtests/%s/%s/smithers.xml";
	public static String DB_FILE_TEMPLATE = "src/test/resources/integrationtests/%s/%s/db.json";
	public static String TEST_OUTPUT_DIR = "src/test/resources/integrationtests/test-output";
	/**
	 * Holds shared assets and the default fixtures; names passed to addAsset are resolved against
	 * this directory.
	 */
	private static String FILES_PATH = "src/test/resources/__files";
	private static String SERVICE_URL_FORMAT = "%s:%s";

	private Logger logger = Logger.getLogger(this.getClass().getName());

	@Rule
	public ExpectedException thrown = ExpectedException.none();

	@Rule
	public TestName name = new TestName();

	/**
	 * Environment values set through this rule in setupParent apply for one test and are restored
	 * when it ends.
	 */
	@Rule
    public final EnvironmentVariables env = new EnvironmentVariables();

	private Dotenv config;

	/**
	 * Simple name of the concrete subclass, used as the first level of the fixture directory
	 * layout.
	 */
	private String testsName;

	protected final String smithersURL;
	protected final String solrURL;
	protected final String apiURL;
	protected final String schemaURL;
	protected final String domainURL;
	protected final String transcodingProfilesURL;
	protected final String transcodedVideosTargetURL;
	protected final String apiKey;

	protected Path configPath;
	protected File testOutputDir;

	/**
	 * Asset names relative to FILES_PATH; JUnit creates a new instance for each test method, so
	 * the list starts empty in every test.
	 */
	private List<String> filesToPrepare;

	protected CloseableHttpClient httpClient;

	public IntegrationTest() {
		testOutputDir = new File(TEST_OUTPUT_DIR);
		filesToPrepare = new ArrayList<String>();
		config = Dotenv.configure().directory("src/test/resources/integrationtests").load();
		// The smithers base URL carries the fixed path /smithers2, which the three URLs derived
		// below keep as their prefix.
		smithersURL = String.format(SERVICE_URL_FORMAT, config.get("SMITHERS_HOST"), config.get("SMITHERS_PORT"))
				+ "/smithers2";
		schemaURL = String.format(SERVICE_URL_FORMAT, config.get("SCHEMA_HOST"), config.get("SCHEMA_PORT"));
		apiURL = String.format(SERVICE_URL_FORMAT, config.get("API_HOST"), config.get("API_PORT"));
		solrURL = String.format(SERVICE_URL_FORMAT, config.get("SOLR_HOST"), config.get("SOLR_PORT"));

		try {
			// smithersURIBuilder is only read for the base path, while uriBuilder's path is
			// overwritten on each setPath, so each derived URL is the base path plus one setting.
			// It never builds on the previous result. For example, base path /smithers2 with a
			// domain path of domain/test gives a URL ending in /smithers2/domain/test.
			URIBuilder smithersURIBuilder = new URIBuilder(smithersURL);
			URIBuilder uriBuilder = new URIBuilder(smithersURL);
			domainURL = uriBuilder
					.setPath(smithersURIBuilder.getPath() + "/" + config.get("SMITHERS_DOMAIN_PATH"))
					.build()
					.normalize()
					.toString();
			transcodingProfilesURL = uriBuilder
					.setPath(smithersURIBuilder.getPath() + "/" + config.get("SMITHERS_TRANSCODING_PROFILES_PATH"))
					.build()
					.normalize()
					.toString();
			transcodedVideosTargetURL = uriBuilder
					.setPath(smithersURIBuilder.getPath() + "/" + config.get("SMITHERS_VIDEOS_TARGET_PATH"))
					.build()
					.normalize()
					.toString();
		} catch (URISyntaxException e) {
			// The final fields must be assigned on every normal path, so a malformed URL aborts
			// construction and with it the test.
			throw new RuntimeException("Invalid URL");
		}
		
		apiKey = config.get("API_KEY");
		
		this.testsName = this.getClass()
			.getSimpleName();

		// Responses up to 8192 bytes are cached, at most 1000 of them, in the one client each test
		// instance owns.
		CacheConfig cacheConfig = CacheConfig.custom()
			.setMaxCacheEntries(1000)
			.setMaxObjectSize(8192)
			.build();

		// Connecting may take up to 15 seconds, while a read that stalls for more than 5 seconds
		// fails.
		RequestConfig requestConfig = RequestConfig.custom()
			.setConnectTimeout(15000)
			.setSocketTimeout(5000)
			.build();

		this.httpClient = CachingHttpClients.custom()
			.setCacheConfig(cacheConfig)
			.setDefaultRequestConfig(requestConfig)
			.setMaxConnPerRoute(10000)
			.build();
	}

	@Before
	public void setupParent() throws IOException {
		// Absolute path of the shared output directory; every test class writes into this same
		// directory.
		Path root = Paths.get(testOutputDir.toString()).toAbsolutePath();
		// The config file reaches this location from the test's input directory during copy below;
		// subclasses pass this path to Main.main.
		configPath = root.resolve("ingest-config.xml");
		// Exported for the test's lifetime so code run later in the same JVM, such as Main.main,
		// can read them.
		env.set("JSON_SCHEMA_URL", schemaURL);
    	env.set("API_URL", apiURL);
		env.set("SMITHERS_URL", smithersURL);
		env.set("PROFILES_URL", transcodingProfilesURL);
		env.set("TRANSCODED_VIDEOS_TARGET_URL", transcodedVideosTargetURL);
		env.set("ROOT", root.toString());
		env.set("API_KEY", apiKey);

		logger.info("transcoding profiles url = " + transcodingProfilesURL);
		// Cleaning before copying removes files left by an earlier test, so the output holds only
		// this test's inputs.
		this.clean(name.getMethodName());
		this.copy(name.getMethodName());

		// Smithers is reset before the database import; both use fixtures chosen by the current
		// method name.
		this.initSmithers();
		this.initDb();
	}

	protected Dotenv getConfig() {
		return this.config;
	}

	protected String getConfigSetting(String key) {
		return this.config.get(key);
	}

	protected File getTestInputDir(String testName) {
		return new File(String.format(TEST_INPUT_DIR_TEMPLATE, this.testsName, testName));
	}

	/**
	 * Falls back to FILES_PATH/smithers.xml when the test has no file of its own, so tests share a
	 * default domain state.
	 */
	protected File getSmithersFile(String testName) {
		File f = new File(String.format(SMITHERS_FILE_TEMPLATE, this.testsName, testName));

		if (!f.exists()) {
			f = new File(FILES_PATH + "/smithers.xml");
		}

		return f;
	}

	/**
	 * Same fallback rule as getSmithersFile, with FILES_PATH/db.json as the default seed.
	 */
	protected File getDbFile(String testName) {
		File f = new File(String.format(DB_FILE_TEMPLATE, this.testsName, testName));

		if (!f.exists()) {
			f = new File(FILES_PATH + "/db.json");
		}

		return f;
	}

	private void clearOutputDir(String testName) throws IOException {
		// Deletes everything inside the output directory but keeps the directory itself;
		// FileUtils.cleanDirectory fails when the directory does not exist.
		FileUtils.cleanDirectory(this.testOutputDir);
	}

	private void clean(String testName) throws IOException {
		this.clearOutputDir(testName);
	}

	private void copy(String testName) throws IOException {
		// Copies the contents of the input directory, not the directory itself, so
		// UploadTest/test_VideoUpload/ingest-config.xml lands at test-output/ingest-config.xml.
		File inputDir = this.getTestInputDir(testName);
		Path inputAbsPath = Paths.get(inputDir.getAbsolutePath());
		File inputFile = new File(inputAbsPath.toString());
		Path destPath = Paths.get(this.testOutputDir.getAbsolutePath());

		if (inputFile.exists()) {
			FileUtils.copyDirectory(inputFile, new File(destPath.toString()));
		} else {
			// A test without an input directory continues with the emptied output directory, so
			// the config path it passes to Main names no file.
			System.out.println("Input dir does not exist!");

		}
	}

	private void copyAssets(String testName) throws IOException {
		logger.info("Copying test assets");
		// Assets go to test-output/watchfolders/asset_input_dir, relative to the working
		// directory, next to whatever copy placed there.
		Path target = Paths.get(TEST_OUTPUT_DIR, "watchfolders", "asset_input_dir");
		File targetFile = target.toFile();

		for (String file : this.filesToPrepare) {
			Path filePath = Paths.get(FILES_PATH, file).toAbsolutePath();
			File f = filePath.toFile();

			logger.info(MessageFormat.format("Copying \"{0}\" to \"{1}\".", filePath, target));
			// A directory asset is copied as a subdirectory of the target and keeps its name; a
			// file keeps its last-modified date.
			if (f.isDirectory()) {
				FileUtils.copyDirectoryToDirectory(f, targetFile);
			} else {
				FileUtils.copyFileToDirectory(f, targetFile, true);
			}
		}
	}

	private void initSmithers() throws ClientProtocolException, IOException {
		File smithersFile = getSmithersFile(name.getMethodName());
		// Removes the domain's existing video data first, so videos from earlier tests do not
		// carry over. It then replaces the domain properties with the XML fixture.
		HttpDelete delete = new HttpDelete(this.domainURL + "/user/admin/video");
		this.httpClient.execute(delete);

		HttpPut put = new HttpPut(this.domainURL + "/properties");
		HttpEntity entity = EntityBuilder
			.create()
			.setFile(smithersFile)
			.setContentType(ContentType.TEXT_XML)
			.build();
		put.setEntity(entity);
		this.httpClient.execute(put);
	}

	private void initDb() throws ClientProtocolException, IOException {
		File dbFile = this.getDbFile(name.getMethodName());
		// Sends the JSON seed to the API's import action as the request body.
		HttpPost post = new HttpPost(this.apiURL + "/action/import");
		HttpEntity entity = EntityBuilder
			.create()
			.setFile(dbFile)
			.setContentType(ContentType.APPLICATION_JSON)
			.build();
		post.setEntity(entity);
		this.httpClient.execute(post);
	}

	/**
	 * Only queues the name; nothing is copied until prepareAssets runs.
	 */
	protected void addAsset(String file) {
		this.filesToPrepare.add(file);
	}

	protected void prepareAssets(List<String> files) throws IOException {
		// Stores the given list itself in place of the queue, so names added earlier with addAsset
		// are dropped and later addAsset calls change the caller's list.
		this.filesToPrepare = files;
		this.copyAssets(name.getMethodName());
	}

	protected void prepareAssets() throws IOException {
		this.copyAssets(name.getMethodName());
	}
}
