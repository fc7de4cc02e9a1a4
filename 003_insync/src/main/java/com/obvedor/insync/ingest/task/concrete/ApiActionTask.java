/*
 * Sends one JSON POST to a configured endpoint, keeps the parsed reply, and treats that reply as a
 * server-side action that can later be undone or closed. apply() gets the reply through
 * getResponse(), contributes the value at the optional parse path, and stores the action id found
 * at the id path. doRollback() and doClose() then send GET requests to URLs built from the
 * endpoint and that stored id. So they depend on apply() having run first. Subclasses can change
 * the request body by overriding buildPayload().
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.JSONUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiActionTask extends AbstractTask {
	/**
	 * Default path to the action id in the reply, used when the id-path setting is empty.
	 */
	private static final String ACTION_ID_JSON_PATH = "$.data.id";
	
	private String parseIdPath = ACTION_ID_JSON_PATH;
	private String endPoint;
	private String payload;
	/**
	 * Set by apply() and read by the rollback and close URL builders; it stays null until apply()
	 * runs or when the id path matches nothing.
	 */
	private String actionId;
	private ConfigSetting parseSetting;
	private Logger logger;
	private CloseableHttpClient client;
	private JSONUtils jsonUtils;
	private IO io;
	
	/**
	 * Cache for the parsed reply, so every caller after the first gets the same object without
	 * another POST.
	 */
	private JSONObject response;
	
	@Inject
	public ApiActionTask(@Named("API_ACTION_TASK_ENDPOINT") ConfigSetting endPointSetting,
			@Named("API_ACTION_TASK_PAYLOAD") ConfigSetting payloadSetting,
			@Named("API_ACTION_TASK_PARSE") ConfigSetting parseSetting,
			@Named("API_ACTION_TASK_ID_PATH") ConfigSetting parseIdSetting,
			IngestLoggerService loggerService,
			CloseableHttpClient client,
			JSONUtils jsonUtils,
			IO io) {
		this.logger = loggerService.get(getClass());
		this.endPoint = endPointSetting.asString();
		this.payload = payloadSetting.asString();
		this.parseSetting = parseSetting;
		this.client = client;
		this.jsonUtils = jsonUtils;
		this.io = io;
		
		// An empty id-path setting keeps the default path rather than replacing it.
		if(!parseIdSetting.isEmpty())
			this.parseIdPath = parseIdSetting.asString();
	}
	
	/**
	 * Hook for the request body; buildRequest() calls it each time it builds a request.
	 */
	protected String buildPayload() {
		return this.payload;
	}
	
	protected HttpUriRequest buildRequest() {
		logger.debug(MessageFormat.format(
				"Creating HTTP \"POST\" request to \"{0}\"\n PAYLOAD = \"{1}\".",
				endPoint, payload));
		
		// The body comes from buildPayload(), not the payload field, so a subclass override
		// changes what is actually sent.
		HttpEntity entity = EntityBuilder
				.create()
				.setContentType(ContentType.APPLICATION_JSON)
				.setText(buildPayload())
				.build();
		
		return RequestBuilder.post(endPoint)
				.setEntity(entity)
				.build();
	}
	
	protected HttpUriRequest buildRollbackRequest() {
		// With endPoint "/actions" and actionId "42", this gives "/actions/42/undo".
		String rollbackEndPoint = MessageFormat.format(
				"{0}/{1}/undo", endPoint, actionId);
		logger.debug(MessageFormat.format(
				"Building rollback request to \"{0}\".", rollbackEndPoint));
		return RequestBuilder.get(rollbackEndPoint).build();
	}
	
	protected HttpUriRequest buildCloseRequest() {
		// Same layout as the rollback URL, with "close" as the last segment, for example
		// "/actions/42/close".
		String closeEndPoint = MessageFormat.format(
				"{0}/{1}/close", endPoint, actionId);
		logger.debug(MessageFormat.format(
				"Building close request to \"{0}\".", closeEndPoint));
		return RequestBuilder.get(closeEndPoint).build();
	}
	
	/**
	 * Executes the request once and caches the parsed response.
	 * 
	 * @return the parsed response
	 */
	protected JSONObject getResponse() {
		// The request is sent only while nothing is cached, so a subclass that calls getResponse()
		// after apply() reuses the first reply. If the call fails, response stays null and the
		// next call sends the request again.
		if(response == null) {
			// try-with-resources closes the HTTP response after the body has been read into a
			// string.
			try(CloseableHttpResponse httpResponse = client.execute(buildRequest())) {
				HttpEntity responseEntity = httpResponse.getEntity();
				InputStream responseInputStream = responseEntity.getContent();
				String jsonStr = io.readInputStreamToString(responseInputStream);
				logger.debug(MessageFormat.format(
						"Received string \"{0}\".", jsonStr));
				this.response = jsonUtils.parseObject(jsonStr);
			} catch(IOException | JSONException e) {
				// I/O and JSON parse errors are rethrown unchecked, so apply() does not declare
				// them.
				throw new UncheckedIngestException(e);
			}
		}
		
		return response;
	}
	
	@Override
	protected void apply() {
		logger.info(MessageFormat.format("Sending POST to API at \"{0}\",", endPoint));
		JSONObject responseObj = getResponse();
		// The id path result is an array of matches; only its first entry is used below.
		JSONArray actionIdArr = jsonUtils.jsonPath(parseIdPath, responseObj);
		
		String parsePath = parseSetting.asString();
		// A contribution is made only when the parse setting yields a string. The contributed
		// value is the array of matches for that path.
		if (parsePath != null) {
			Object contribution = jsonUtils.jsonPath(parsePath, responseObj);
			logger.debug(MessageFormat.format("Contributing \"{0}\".",
					contribution));
			contribute(contribution);
		}
		// For example, a reply {"data":{"id":"42"}} with the default path stores "42". With no
		// match the id is reset to null.
		if (actionIdArr.length() > 0) {
			this.actionId = actionIdArr.getString(0);
		} else {
			this.actionId = null;
		}
	}
	
	@Override
	public void doRollback() {
		logger.info("Rolling back ApiAction.");
		HttpUriRequest rollback = buildRollbackRequest();
		try(CloseableHttpResponse httpResponse = client.execute(rollback)) {
			HttpEntity responseEntity = httpResponse.getEntity();
			InputStream responseInputStream = responseEntity.getContent();
			// The rollback reply is parsed only so it can be logged; its contents do not change
			// what the method does.
			String jsonStr = IOUtils.toString(responseInputStream);
			JSONObject json = jsonUtils.parseObject(jsonStr);
			logger.debug(MessageFormat.format(
					"Received rollback response data: {0}.", json));
		} catch(IOException e) {
			throw new UncheckedIngestException(e);
		}
		logger.info("Rolled back ApiAction.");
	}
	
	@Override
	public void doClose() {
		HttpUriRequest close = buildCloseRequest();
		try(CloseableHttpResponse httpResponse = client.execute(close)) {
			HttpEntity responseEntity = httpResponse.getEntity();
			InputStream responseInputStream = responseEntity.getContent();
			// The close reply is parsed straight from the stream and is used only for the debug
			// log.
			JSONObject json = jsonUtils.parse(responseInputStream);
			logger.debug(MessageFormat.format(
					"Received close response data: {0}", json));
		} catch(IOException e) {
			throw new UncheckedIngestException(e);
		}
	}
}
