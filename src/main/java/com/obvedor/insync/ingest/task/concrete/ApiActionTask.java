/*
 * Sends the configured JSON payload once as a POST to the endpoint and caches the parsed response,
 * so later calls to getResponse, including a subclass's, reuse it instead of sending again. apply
 * optionally contributes the value found at the parse path. It also remembers the first id found
 * under the id path. That id is the shared state that doRollback and doClose depend on: each sends
 * a GET to endpoint/id/undo or endpoint/id/close, and both do nothing when apply found no id or
 * has not run.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.JSONUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link ApiActionTask} POSTs the configured payload to an API endpoint.
 * If a parse path is configured, the value found there in the response is
 * contributed. The first id found under the id path of the response is kept.
 * 
 * This id is used for calls to <endpoint>/<id>/undo and <endpoint>/<id>/close.
 * 
 * An {@code endpoint} and {@code payload} need to be supplied in the
 * configuration; {@code parse} and {@code id} paths are optional.
 * 
 *
 */
public class ApiActionTask extends AbstractTask {

	/**
	 * Used as the id path whenever the id setting has no value.
	 */
	private static final String ACTION_ID_JSON_PATH = "$.data.id";

	private static final Logger logger = LogManager.getLogger(ApiActionTask.class);

	private String parseIdPath, endpoint;
	/**
	 * Protected so that a subclass can replace the payload after this constructor has stored the
	 * configured value.
	 */
	protected String payload;
	/**
	 * Stays null until apply finds an id; a null id turns rollback and close into no-ops.
	 */
	private String actionId;
	private ConfigSetting parseSetting;

	private CloseableHttpClient client;

	private JSONUtils jsonUtils;

	private IO io;
	/**
	 * Cache for getResponse; it stays null until a request has been sent and its body has been
	 * parsed.
	 */
	private JSONObject response;

	@Inject
	public ApiActionTask(
			@Named("API_ACTION_TASK_ENDPOINT") ConfigSetting endpointSetting,
			@Named("API_ACTION_TASK_PAYLOAD") ConfigSetting payloadSetting,
			@Named("API_ACTION_TASK_PARSE") ConfigSetting parseSetting,
			@Named("API_ACTION_TASK_ID_PATH") ConfigSetting parseIdSetting,
			CloseableHttpClient client,
			JSONUtils jsonUtils,
			IO io) {
		this.endpoint       = ConfigUtils.requiredString(endpointSetting);
		this.payload        = ConfigUtils.requiredString(payloadSetting);
		this.parseSetting   = parseSetting;
		this.jsonUtils      = jsonUtils;
		this.io		    	= io;
		// With no id setting this becomes "$.data.id", so a response of {"data":{"id":"42"}}
		// yields the id "42".
		this.parseIdPath    = parseIdSetting.asString().orElse(ACTION_ID_JSON_PATH);
		this.client         = client;
	}

	protected HttpUriRequest buildRequest() throws IngestException {
		logger.debug(MessageFormat.format("Creating HTTP \"POST\" request to \"{0}\"\n"
			+ " PAYLOAD = \"{1}\".",
			this.endpoint,
			this.payload));
		
		HttpEntity entity = EntityBuilder.create()
			.setContentType(ContentType.APPLICATION_JSON)
			.setText(this.payload)
			.build();
				
		return RequestBuilder.post(this.endpoint)
			.setEntity(entity)
			.build();
	}
	
	protected HttpUriRequest buildRollbackRequest() throws IngestException {
		// Only reached after doRollback has checked that actionId is set; for example, endpoint
		// "api/actions" with id "42" gives "api/actions/42/undo".
		String rollbackEndPoint = MessageFormat.format("{0}/{1}/undo", this.endpoint, this.actionId);
		logger.debug(MessageFormat.format("Building rollback request to \"{0}\".", rollbackEndPoint));
		return RequestBuilder.get(rollbackEndPoint).build();
	}
	
	protected HttpUriRequest buildCloseRequest() throws IngestException {
		String closeEndPoint = MessageFormat.format("{0}/{1}/close", this.endpoint, this.actionId);
		logger.debug(MessageFormat.format("Building close request to \"{0}\".", closeEndPoint));
		return RequestBuilder.get(closeEndPoint).build();
	}
	
	/**
	 * Sends the request only on the first call and returns the cached object after that. If
	 * reading or parsing fails, the error is wrapped in IngestException and the cache stays null,
	 * so a later call sends the request again.
	 */
	protected JSONObject getResponse() throws IngestException {
		if (response == null) {
			
			// Try-with-resources closes the HTTP response once its body has been read into a
			// string.
			try (CloseableHttpResponse httpResponse = client.execute(buildRequest());) {
				HttpEntity responseEntity = httpResponse.getEntity();
				InputStream responseInputStream = responseEntity.getContent();
				String jsonStr = io.readInputStreamToString(responseInputStream);
				logger.debug(MessageFormat.format("Received string \"{0}\".", jsonStr));
				response = jsonUtils.parseObject(jsonStr);
			
			} catch (IOException | JSONException e) {
				throw new IngestException("Error getting response", e);
			}
		}
		
		return response;
		
	}

	@Override
	protected void apply() throws IngestException, IOException {
		logger.info(MessageFormat.format("Sending POST to API at \"{0}\",", this.endpoint));
		
		JSONObject responseObj = getResponse();
		
		// When nothing matches the id path, this becomes an empty array, which leaves actionId
		// null further down.
		JSONArray actionIdArr = jsonUtils.jsonPath(parseIdPath, responseObj).orElse(new JSONArray());
		
		Optional<String> parsePath = parseSetting.asString();

		if (parsePath.isPresent()) {
			// A parse path that matches nothing still contributes, but the value contributed is an
			// empty JSONArray.
			Object contribution = jsonUtils.jsonPath(parsePath.get(), responseObj).orElse(new JSONArray());
			logger.debug(MessageFormat.format("Contributing \"{0}\".", contribution));
			this.contribute(contribution);
		}
		
		// Only the first match is kept; for example, [ "7", "8" ] sets the id to "7".
		if (actionIdArr.length() > 0) {
			this.actionId = actionIdArr.getString(0);
		} else {
			// Clears any id kept from an earlier apply, so a run without an id cannot undo or
			// close the wrong action.
			this.actionId = null;
		}

	}

	@Override
	public void doRollback() throws IOException, IngestException {
	
		logger.info("Rolling back ApiAction.");
		// Without an id there is no remote action to undo, so no request is sent.
		if (this.actionId == null) {
			return;
		}
		
		HttpUriRequest rollback = buildRollbackRequest();
		
		try (CloseableHttpResponse httpResponse = client.execute(rollback);) {
			HttpEntity responseEntity = httpResponse.getEntity();
			InputStream responseInputStream = responseEntity.getContent();
			String jsonStr = IOUtils.toString(responseInputStream);
			// The parsed body is used only for the debug log below.
			JSONObject json = jsonUtils.parseObject(jsonStr);
			logger.debug(MessageFormat.format("Received rollback response data: {0}.", json));
		} catch (IOException e) {
			throw new IngestException("Error rolling back", e);
		}
		
		logger.info("Rolled back ApiAction.");
		
	}

	@Override
	public void doClose() throws  IngestException {
		// Close is skipped in the same way as rollback when no id was found.
		if (this.actionId == null) {
			return;
		}
		HttpUriRequest close = buildCloseRequest();
		
		try (CloseableHttpResponse httpResponse = client.execute(close);) {
			HttpEntity responseEntity = httpResponse.getEntity();
			InputStream responseInputStream = responseEntity.getContent();	
			JSONObject json = jsonUtils.parse(responseInputStream);
			logger.debug(MessageFormat.format("Received close response data: {0}", json));
		} catch (IOException e) {
			throw new IngestException("Error closing task", e);
		}		
		
	}

}
