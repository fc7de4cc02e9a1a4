/*
 * Asks a remote permissions service to change the group of a path, as one file action. doExecute
 * builds a JSON body with action "chgrp", the path and the group, and POSTs it to the configured
 * server URL. Any status but 200 counts as a failure and throws HttpResponseException. A 200 reply
 * is parsed as a JSON object and logged. Init and undo do nothing, so a group change, once sent,
 * is not reversed.
 */
package com.obvedor.insync.files;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.obvedor.insync.ingest.io.IO;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpResponseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class GroupAction extends AbstractFileAction {

	private IO io;

	private static final Logger logger = LogManager.getLogger(GroupAction.class);

	private Path path;
	private String group;

	/**
	 * Full URL that receives the POST; an empty string turns execution into a no-op.
	 */
	private String permissionsServer;


	@AssistedInject
	GroupAction(IO io, @Assisted("path") Path path, @Assisted("group") String group, @Assisted("permissionsServer") String permissionsServer) {
		this.io = io;
		this.path = path;
		this.group = group;
		this.permissionsServer = permissionsServer;
	}

	@Override
	public void doInit() {
	}

	@Override
	protected void doUndo() {
	}

	@Override
	protected void doExecute() throws Exception {
		// An empty URL skips the request without error; a null one throws NullPointerException
		// here.
		if (permissionsServer.equals("")) {
			return;
		}

		logger.debug(MessageFormat.format("Setting group for \"{0}\". to \"{1}\" via \"{2}\"", path, group,
				permissionsServer));

		JSONObject postBody = new JSONObject();
		postBody.put("action", "chgrp");
		postBody.put("path", path);
		postBody.put("group", group);

		URL url = new URL(permissionsServer);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		// We allow maximum 5 seconds for the connection to the server to be made
		conn.setConnectTimeout(5000);
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");

		// The body has to be written before getResponseCode, which sends the request and reads the
		// reply.
		OutputStream os = conn.getOutputStream();
		os.write(postBody.toString().getBytes("UTF-8"));
		os.close();

		// Anything other than 200 is treated as a failure
		int statusCode = conn.getResponseCode();
		if (statusCode != 200) {
			logger.error("Received response code " + statusCode + " from " + permissionsServer);
			throw new HttpResponseException(statusCode, "Error received from " + permissionsServer);
		}

		InputStream in = new BufferedInputStream(conn.getInputStream());
		String result = IOUtils.toString(in, "UTF-8");
		// A 200 reply whose body is not a JSON object still fails the action, with a
		// JSONException.
		JSONObject jsonObject = new JSONObject(result);

		logger.info(jsonObject.toString());

		in.close();
		conn.disconnect();
	}

	@Override
	public void close() throws Exception {
		super.close();
	}

}
