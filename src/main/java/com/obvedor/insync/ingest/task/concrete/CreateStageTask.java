/*
 * Extends the API action so that the configured location payload is wrapped in a "create-stage"
 * request together with the target. After the parent has posted it, apply reads the stage file
 * name and the stage contents from the same cached response. It writes the first stage object to a
 * file under root/projectPath/target, keeping any timeline from the existing file, or deletes that
 * file when the contents are empty. The previous file content is saved so that rollback can send
 * the parent's undo request and then restore or remove the file.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.util.JSONUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateStageTask extends ApiActionTask {

  private static final Logger logger = LogManager.getLogger(CreateStageTask.class);
  /**
   * The "$.." prefix searches the response at any depth; only the first match is used.
   */
  private static String FILE_JSON_PATH = "$..data.file";
  private static String STAGE_CONTENTS_JSON_PATH = "$..data.stage";
  private static String TIMELINE_KEY = "timeline";
  private JSONUtils jsonUtils;
  private String root;
  private String target;
  private String projectPath;
  private IO io;
  /**
   * Set in apply only after the file name has passed the containment check; while null, rollback
   * leaves the file system alone.
   */
  private Path previousStagePath = null;
  private String previousStageState = null;

  @Inject
  public CreateStageTask(@Named("ROOT_DIR") ConfigSetting rootDirSetting,
      @Named("API_ACTION_TASK_ENDPOINT") ConfigSetting endPointSetting,
      @Named("API_ACTION_TASK_PAYLOAD") ConfigSetting payloadSetting,
      @Named("API_ACTION_TASK_PARSE") ConfigSetting parseSetting,
      @Named("API_ACTION_TASK_ID_PATH") ConfigSetting parseIdSetting,
      @Named("CREATE_STAGE_TASK_TARGET_PATH") ConfigSetting targetSetting,
      @Named("CREATE_STAGE_TASK_PROJECT_PATH") ConfigSetting projectPathSetting, CloseableHttpClient client,
      JSONUtils jsonUtils, IO io) {
    // The parent stores the raw configured payload, which createPayload then reads and replaces.
    super(endPointSetting, payloadSetting, parseSetting, parseIdSetting, client, jsonUtils, io);
    this.jsonUtils = jsonUtils;
    this.target = ConfigUtils.requiredString(targetSetting);
    this.root = ConfigUtils.requiredString(rootDirSetting);
    this.io = io;
    this.projectPath = ConfigUtils.requiredString(projectPathSetting);
    // Must run after super and after jsonUtils is assigned. For example, payload {"a":1} with
    // target "stages" becomes {"create-stage":{"location":{"a":1},"target":"stages"}}.
    this.payload = createPayload();
  }

  protected String createPayload() {
    JSONObject payload = new JSONObject();
    JSONObject action = new JSONObject();
    JSONObject loc = jsonUtils.parseObject(this.payload);
    action.put("location", loc);
    action.put("target", this.target);
    payload.put("create-stage", action);
    return payload.toString();
  }

  @Override
  protected void apply() throws IngestException, IOException {
    // The parent sends the POST and caches the response, so the getResponse call below does not
    // send a second request.
    super.apply();
    logger.info("Applying CreateStageTask()");
    JSONObject response = getResponse();
    // Read file name
    String fileName = jsonUtils.jsonPath(FILE_JSON_PATH, response)
        .orElseThrow(() -> new IngestException("Could not evaluate json path " + FILE_JSON_PATH)).getString(0);
    // Resolve stage file path
    Path stageDir = Paths.get(this.root, this.projectPath, this.target);
    Path stagePath = stageDir.resolve(fileName);
    Path normalizedStageDir = stageDir.toAbsolutePath().normalize();
    Path normalizedStagePath = stagePath.toAbsolutePath().normalize();
    // Rejects names that normalize outside the stage directory, such as "../x", as well as names
    // that resolve to the directory itself, such as ".".
    if (!normalizedStagePath.startsWith(normalizedStageDir) || normalizedStagePath.equals(normalizedStageDir)) {
      throw new IngestException("Stage file name \"" + fileName + "\" does not resolve to a file inside " + stageDir);
    }
    // Store previous state
    this.previousStagePath = stagePath;
    if (this.io.exists(stagePath)) {
      // The old content is captured before the file is deleted or overwritten, because rollback
      // writes it back.
      this.previousStageState = this.io.readFileToString(stagePath);
    }
    JSONArray stageContents = jsonUtils.jsonPath(STAGE_CONTENTS_JSON_PATH, response).orElse(new JSONArray());
    // We will remove the stage file if the response contents are empty
    if (stageContents.length() == 0) {
      logger.info(MessageFormat.format("Attempting to remove: \"{0}\".", stagePath));
      if (this.io.exists(stagePath)) {
        this.io.delete(stagePath, true);
        logger.info(MessageFormat.format("Removed \"{0}\".", stagePath));
      }
      else {
        logger.info(MessageFormat.format("\"{0}\" does not exist!", stagePath));
      }
    }
    else {
      // Only the first stage object is used
      JSONObject stageObj = (JSONObject) stageContents.get(0);
      // Keep the timeline of the previous stage, if it had one
      if (this.previousStageState != null) {
        JSONObject oldStage = (JSONObject) this.jsonUtils.parse(this.previousStageState);
        // For example, an old file containing "timeline":[...] keeps that timeline, even when the
        // new stage has a timeline of its own.
        stageObj = this.mergeStages(oldStage, stageObj);
      }

      this.io.createFile(stagePath, true);
      logger.info(MessageFormat.format("Writing stage contents: \"{0}\" to \"{1}\".", stageContents, stagePath));
      // Written with an indent of 2, which gives the file a readable layout.
      this.io.writeFile(stagePath, stageObj.toString(2), true);
    }
  }

  /**
   * Mutates newStage in place: an old timeline replaces the new one. When the old stage has no
   * timeline, newStage is returned unchanged.
   */
  private JSONObject mergeStages(JSONObject oldStage, JSONObject newStage) {
    if (oldStage.has(TIMELINE_KEY)) {
      newStage.put(TIMELINE_KEY, oldStage.get(TIMELINE_KEY));
    }
    return newStage;
  }

  @Override
  public void doRollback() throws IOException, IngestException {
    logger.info("Rolling back ApiAction.");
    // The remote undo is sent first; if it throws, the local file is not restored.
    super.doRollback();
    // If a previous file existed, its saved content is written back; otherwise, a file that this
    // task created is deleted.
    if (this.previousStageState != null) {
      this.io.createFile(this.previousStagePath, true);
      this.io.writeFile(this.previousStagePath, this.previousStageState, true);
    } else if (this.previousStagePath != null && this.io.exists(this.previousStagePath)) {
      // there was no stage before this task wrote one
      this.io.delete(this.previousStagePath);
    }
  }
}
