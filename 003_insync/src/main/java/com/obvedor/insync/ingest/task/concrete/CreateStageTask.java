/*
 * Extends the action task to create a stage file on disk from the API reply. It wraps the
 * configured payload in a "create-stage" request and reads the returned file name and stage
 * object. It then writes the stage to rootDir/projectPath/target/fileName, or deletes that file
 * when the reply carries no stage. Any "timeline" already in the old file is copied into the new
 * stage. The old file contents are saved first so rollback can restore them, after the parent's
 * undo request has been sent.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
import com.obvedor.insync.ingest.logging.LoggerService;
import com.obvedor.insync.ingest.util.JSONUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateStageTask extends ApiActionTask {
	private static String FILE_JSON_PATH = "$..data.file";
	private static String STAGE_CONTENTS_JSON_PATH = "$..data.stage";
	private static String TIMELINE_KEY = "timeline";
	private JSONUtils jsonUtils;
	private Path rootDir;
	private String target;
	private String projectPath;
	private IO io;
	private Logger logger;
	private Logger globalLogger;
	/**
	 * Remembered by apply() even when nothing ends up written, so rollback knows which file to
	 * check.
	 */
	private Path previousStagePath = null;
	/**
	 * Null means the file did not exist before apply(); this decides between restoring and
	 * deleting on rollback.
	 */
	private String previousStageState = null;
	
	@Inject
	public CreateStageTask(
			@Named("ROOT_DIR") ConfigSetting rootDirSetting,
			@Named("API_ACTION_TASK_ENDPOINT") ConfigSetting endPointSetting,
			@Named("API_ACTION_TASK_PAYLOAD") ConfigSetting payloadSetting,
			@Named("API_ACTION_TASK_PARSE") ConfigSetting parseSetting,
			@Named("API_ACTION_TASK_ID_PATH") ConfigSetting parseIdSetting,
			@Named("CREATE_STAGE_TASK_TARGET_PATH") ConfigSetting targetSetting,
			@Named("CREATE_STAGE_TASK_PROJECT_PATH") ConfigSetting projectPathSetting,
			LoggerService globalLoggerService,
			IngestLoggerService loggerService,
			CloseableHttpClient client,
			JSONUtils jsonUtils,
			IO io) {
		super(endPointSetting, payloadSetting,
				parseSetting, parseIdSetting, loggerService, client, jsonUtils, io);
		this.jsonUtils = jsonUtils;
		this.target = targetSetting.asString();
		this.rootDir = rootDirSetting.asPath();
		this.io = io;
		this.logger = loggerService.get(getClass());
		this.globalLogger = globalLoggerService.get(getClass());
		this.projectPath = projectPathSetting.asString();
	}
	
	@Override
	protected String buildPayload() {
		// For payload {"x":1} and target "t", the body is
		// {"create-stage":{"location":{"x":1},"target":"t"}}. The configured payload must
		// therefore be a JSON object.
		JSONObject payload = new JSONObject();
		JSONObject action = new JSONObject();
		JSONObject loc = jsonUtils.parseObject(super.buildPayload());
		action.put("location", loc);
		action.put("target", target);
		payload.put("create-stage", action);
		return payload.toString();
	}
	
	@Override
	protected void apply() {
		// The parent sends the POST, records the action id and caches the reply, so the
		// getResponse() call below sends nothing new.
		super.apply();
		globalLogger.info("Applying CreateStageTask()");
		JSONObject response = getResponse();
		// The deep-scan path finds data.file at any depth, and the first match becomes the file
		// name.
		String fileName = jsonUtils.jsonPath(FILE_JSON_PATH, response)
				.getString(0);
		Path stagePath = Paths.get(rootDir.toString(), projectPath, target,
				fileName);
		previousStagePath = stagePath;
		if (io.exists(stagePath)) {
			// The old contents are read before any change so rollback can put them back exactly.
			previousStageState = io.readFileToString(stagePath);
		}
		JSONArray stageContents = jsonUtils.jsonPath(STAGE_CONTENTS_JSON_PATH,
				response);
		
		try {
			// An empty stage result means the stage should no longer exist, so the file is removed
			// instead of written.
			if (stageContents.length() == 0) {
				// Delete existent file
				globalLogger.info(MessageFormat.format(
						"Attempting to remove: \"{0}\".", stagePath));
				if (io.exists(stagePath)) {
					io.delete(stagePath, true);
					globalLogger.info(MessageFormat.format("Removed \"{0}\".",
							stagePath));
				} else {
					globalLogger.info(MessageFormat
							.format("\"{0}\" does not exist!", stagePath));
				}
			} else {
				// Write stage contents to file
				JSONObject stageObj = (JSONObject) stageContents.get(0);
				// When an older file exists, its contents are parsed so its timeline is kept in
				// the new stage.
				if(previousStageState != null) {
					JSONObject oldStage = (JSONObject) jsonUtils.parse(
							previousStageState);
					stageObj = mergeStages(oldStage, stageObj);
				}
				io.createFile(stagePath, true);
				globalLogger.info(MessageFormat.format(
						"Writing stage contents: \"{0}\" to \"{1}\".",
						stageContents, stagePath));
				logger.info(MessageFormat.format(
						"Writing stage contents: \"{0}\" to \"{1}\".",
						stageContents, stagePath));
				// The stage is written with an indent of two spaces per level.
				io.writeFile(stagePath, stageObj.toString(2), true);
			}
		} catch (Exception e) {
			globalLogger.error(e);
			throw new UncheckedIngestException (e);
		}
		
		globalLogger.info("Finished applying CreateStageTask");
	}

	private JSONObject mergeStages(JSONObject oldStage, JSONObject newStage) {
		// Only the timeline key is carried over, and the old value replaces any timeline in the
		// new stage. Without an old timeline the new stage is left as it is.
		if(oldStage.has(TIMELINE_KEY))
			newStage.put(TIMELINE_KEY, oldStage.get(TIMELINE_KEY));
		return newStage;
	}
	
	@Override
	public void doRollback() {
		logger.info("Rolling back ApiAction.");
		// The undo request goes to the server before the local file is touched. If that request
		// throws, the file is not restored.
		super.doRollback();
		// Restore the previous stage file contents
		if(previousStageState != null) {
			// With saved contents the file is recreated and rewritten to its old state. Otherwise
			// a file that apply() created is deleted, since none existed before.
			io.createFile(this.previousStagePath, true);
			io.writeFile(this.previousStagePath, previousStageState, true);
		} else if (previousStagePath != null && io.exists(previousStagePath)) {
			// there was no stage before this task wrote one
			io.delete(previousStagePath);
		}
	}
}
