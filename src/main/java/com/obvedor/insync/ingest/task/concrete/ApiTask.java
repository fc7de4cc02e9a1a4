/*
 * Sends one HTTP request using the configured method and endpoint, with a JSON body only when a
 * payload is configured. It then evaluates a JSON path against the response and contributes the
 * result. With parse type "single" it contributes the first match, turning a JSON object into a
 * map. With any other parse type it contributes the whole match list as a list.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.JSONUtils;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApiTask extends AbstractTask {

  private static final Logger logger = LogManager.getLogger(ApiTask.class);
  private final String method;
  private final String endpoint;
  private final ConfigSetting payloadSetting;
  private final ConfigSetting parseSetting;
  private final ConfigSetting parseTypeSetting;
  private final CloseableHttpClient client;
  private final JSONUtils jsonUtils;

  @Inject
  public ApiTask(@Named("API_TASK_METHOD") ConfigSetting methodSetting,
      @Named("API_TASK_ENDPOINT") ConfigSetting endPointSetting, @Named("API_TASK_PAYLOAD") ConfigSetting payloadSetting,
      @Named("API_TASK_PARSE") ConfigSetting parseSetting,
      @Named("API_TASK_PARSE_TYPE") ConfigSetting parseTypeSetting, CloseableHttpClient client, JSONUtils jsonUtils) {
    this.method = ConfigUtils.requiredString(methodSetting);
    this.endpoint = ConfigUtils.requiredString(endPointSetting);
    this.payloadSetting = payloadSetting;
    this.parseSetting = parseSetting;
    this.parseTypeSetting = parseTypeSetting;
    this.client = client;
    this.jsonUtils = jsonUtils;
  }

  private HttpUriRequest createRequest() throws IngestException {
    logger.debug(MessageFormat.format("Creating HTTP \"{0}\" request to \"{1}\"\n PAYLOAD = \"{2}\".", method, endpoint,
        payloadSetting.asString().orElse("")));
    // The method string is passed to RequestBuilder as configured, so methods such as GET and
    // DELETE work as well as POST.
    RequestBuilder builder = RequestBuilder.create(method).setUri(endpoint);
    // With no payload setting, the request is sent without a body.
    if (payloadSetting.asString().isPresent()) {
      HttpEntity entity = EntityBuilder.create().setText(payloadSetting.asString().get())
          .setContentType(ContentType.APPLICATION_JSON).build();
      builder.setEntity(entity);
    }
    return builder.build();
  }

  @Override
  protected void apply() throws IngestException {
    HttpUriRequest request = createRequest();
    // Defaults to the same "$.data.id" path that ApiActionTask uses.
    String parsePath = parseSetting.asString().orElse("$.data.id");
    // An empty parse type means list mode below.
    String parseType = parseTypeSetting.asString().orElse("");
    try (CloseableHttpResponse response = client.execute(request)) {
      JSONObject json = jsonUtils.parse(response.getEntity().getContent());
      logger.debug(MessageFormat.format("Response = \"{0}\".", json));
      // A path that matches nothing is an error here; it is not contributed as an empty value.
      JSONArray result = jsonUtils.jsonPath(parsePath, json)
          .orElseThrow(() -> new IngestException("Could not parse from " + parsePath));
      // For example, matches [{"id":5},{"id":6}] in single mode contribute the map {id=5}, and in
      // list mode contribute both entries as a list.
      if (parseType.equals("single")) {
        Object res = result.get(0);
        if (res instanceof JSONObject) {
          JSONObject resObj = (JSONObject) res;
          contribute(jsonUtils.toMap(resObj));
        }
        else {
          // Plain values such as strings and numbers are contributed as they are.
          contribute(res);
        }
      }
      else {
        // Any parse type other than exactly "single", including an empty one, ends up here.
        contribute(jsonUtils.toList(result));
      }
    } catch (IOException e) {
      // Only I/O failures are wrapped; a JSON error raised by get(0) on an empty match propagates
      // unchanged.
      throw new IngestException("Error applying ApiTask", e);
    }
  }
}
