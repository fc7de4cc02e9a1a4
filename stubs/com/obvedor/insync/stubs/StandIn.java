/*
 * Stand-in for the servers insync-ingest calls that cannot be had here: the permissions server
 * (chmod and chgrp on local paths), the NDA server (the list of NDA jobs) and the JSON API of the
 * API tasks (actions that are stored, undone and closed). It does the real work on this machine;
 * it is no copy of the servers it stands in for.
 *
 * Start: java -cp target/insync-ingest-1.0.0.jar stubs/com/obvedor/insync/stubs/StandIn.java [port] [nda-jobs.json]
 */
package com.obvedor.insync.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

import org.json.JSONObject;

public class StandIn {

	private final HttpServer server;
	private final Path ndaJobs;
	private final Map<String, JSONObject> actions = new LinkedHashMap<>();

	/** Starts the stand-in on 127.0.0.1 at the port (0: a free one), serving the NDA jobs file. */
	public StandIn(int port, Path ndaJobs) throws IOException {
		this.ndaJobs = ndaJobs;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/permissions", exchange -> answer(exchange, this::permissions));
		server.createContext("/nda", exchange -> answer(exchange, this::nda));
		server.createContext("/api", exchange -> answer(exchange, this::api));
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private interface Handler {
		Reply handle(HttpExchange exchange, String body) throws Exception;
	}

	private static class Reply {
		final int status;
		final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	private static void answer(HttpExchange exchange, Handler handler) throws IOException {
		Reply reply;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply = handler.handle(exchange, body);
		} catch (Exception e) {
			reply = new Reply(500, new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
		}
		byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type",
				reply.body.startsWith("<") ? "text/xml" : "application/json");
		exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** POST {"action": "chmod", "path", "permissions"} or {"action": "chgrp", "path", "group"}. */
	private Reply permissions(HttpExchange exchange, String body) throws Exception {
		JSONObject request = new JSONObject(body);
		String action = request.getString("action");
		String value = request.getString(action.equals("chgrp") ? "group" : "permissions");
		Process process = new ProcessBuilder(action, value, request.getString("path")).redirectErrorStream(true)
				.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		if (process.waitFor() != 0) {
			return new Reply(500, new JSONObject().put("error", output).toString());
		}
		return new Reply(200, request.put("status", "done").toString());
	}

	/** GET: the NDA jobs, {"jobs": [project numbers]}. */
	private Reply nda(HttpExchange exchange, String body) throws IOException {
		return new Reply(200, ndaJobs == null ? "{\"jobs\": []}" : Files.readString(ndaJobs));
	}

	/**
	 * The API: POST stores the posted action under a new id and answers {"data": action}; GET
	 * .../{id}/undo and .../{id}/close mark it undone or closed; GET .../{id} answers the action,
	 * GET /api all of them. A posted {"create-stage": {"location": {"file", "stage"}, "target"}}
	 * is answered with the stage file name and the stage (none: the stage is removed) as well.
	 */
	private synchronized Reply api(HttpExchange exchange, String body) {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String last = path[path.length - 1];
		if (exchange.getRequestMethod().equals("POST")) {
			JSONObject action = new JSONObject(body).put("id", String.valueOf(actions.size() + 1));
			if (action.has("create-stage")) {
				JSONObject location = action.getJSONObject("create-stage").getJSONObject("location");
				action.put("file", location.optString("file")).put("stage", location.opt("stage"));
			}
			actions.put(action.getString("id"), action);
			return data(action);
		}
		if (last.equals("undo") || last.equals("close")) {
			JSONObject action = actions.get(path[path.length - 2]);
			return action == null ? new Reply(404, "No such action")
					: data(action.put(last.equals("undo") ? "undone" : "closed", true));
		}
		if (last.equals("api")) {
			return data(new JSONArray(actions.values()));
		}
		return actions.containsKey(last) ? data(actions.get(last)) : new Reply(404, "No such action");
	}

	private static Reply data(Object data) {
		return new Reply(200, new JSONObject().put("data", data).toString());
	}

	public static void main(String[] args) throws IOException {
		StandIn standIn = new StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8099,
				args.length > 1 ? Paths.get(args[1]) : null);
		System.out.println("Stand-in listening at " + standIn.url());
	}
}
