/*
 * Sends one HTTP request whose method, endpoint and optional JSON body all come from
 * configuration, then contributes part of the JSON reply. The reply is parsed and searched with a
 * configured JSON path. The parse type decides whether the first match or all matches are
 * contributed: "single" contributes the first match, turned into a map when it is an object, and
 * any other value contributes the whole match list. There is no rollback or close behaviour.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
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
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApiTask extends AbstractTask {
	private Logger logger;
	
	private final String method;
	private final String endPoint;
	private final String payload;
	private final String parsePath;
	private final String parseType;
	private final CloseableHttpClient client;
	private final JSONUtils jsonUtils;
	
	@Inject
	public ApiTask(IngestLoggerService loggerService,
			@Named("API_TASK_METHOD") ConfigSetting methodSetting,
			@Named("API_TASK_ENDPOINT") ConfigSetting endPointSetting,
			@Named("API_TASK_PAYLOAD") ConfigSetting payloadSetting,
			@Named("API_TASK_PARSE") ConfigSetting parseSetting,
			@Named("API_TASK_PARSE_TYPE") ConfigSetting parseTypeSetting,
			CloseableHttpClient client,
			JSONUtils jsonUtils) {
		this.logger = loggerService.get(getClass());
		this.method = methodSetting.asString();
		this.endPoint = endPointSetting.asString();
		this.payload = payloadSetting.asString();
		this.parsePath = parseSetting.asString();
		this.parseType = parseTypeSetting.asString();
		this.client = client;
		this.jsonUtils = jsonUtils;
	}
	
	private HttpUriRequest createRequest() {
		logger.debug(MessageFormat.format(
				"Creating HTTP \"{0}\" request to \"{1}\"\n PAYLOAD = \"{2}\".",
				method, endPoint, payload));
		RequestBuilder builder = RequestBuilder
				.create(method)
				.setUri(endPoint);
		// A null payload sends no body at all, which suits methods such as GET. Any non-null
		// payload is sent labelled as JSON.
		if (payload != null) {
			HttpEntity entity = EntityBuilder
					.create()
					.setText(payload)
					.setContentType(ContentType.APPLICATION_JSON)
					.build();
			builder.setEntity(entity);
		}
		
		return builder.build();
	}
	
	@Override
	protected void apply() {
		HttpUriRequest request = createRequest();
		// The response is closed by try-with-resources once the body has been parsed.
		try(CloseableHttpResponse response = client.execute(request)) {
			JSONObject json = jsonUtils.parse(response.getEntity().getContent());
			logger.debug(MessageFormat.format("Response = \"{0}\".", json));
			// Matches come back as an array even when the path names a single field.
			JSONArray result = jsonUtils.jsonPath(parsePath, json);
			// The comparison is exact and case-sensitive; every other value, including "Single",
			// takes the list branch.
			if(parseType.equals("single")) {
				// The path must match at least one value here, because index 0 is read
				// unconditionally.
				Object res = result.get(0);
				if(res instanceof JSONObject) {
					JSONObject resObj = (JSONObject) res;
					// Object results are turned into maps, so consumers get plain collections
					// rather than JSON types.
					contribute(jsonUtils.toMap(resObj));
				} else {
					contribute(res);
				}
			} else {
				// All matches are contributed as one list, for example [1,2] for two numeric
				// matches.
				contribute(jsonUtils.toList(result));
			}
		} catch (IOException e) {
			throw new UncheckedIngestException(e);
		}
	}
}
