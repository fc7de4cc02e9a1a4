/*
 * Stand-in for the servers insync-ingest calls that cannot be had here: the permissions server
 * (chmod and chgrp on local paths), the NDA server (the list of NDA jobs), the JSON API of the
 * API tasks (actions that are stored, undone and closed) and Smithers, the FSXML document store
 * (with the transcoding profiles). It does the real work on this machine; it is no copy of the
 * servers it stands in for.
 *
 * Start: java -cp target/insync-ingest-1.0.0.jar stubs/com/obvedor/insync/stubs/StandIn.java \
 *            [port] [nda-jobs.json] [transcoding-profiles.xml]
 */
package com.obvedor.insync.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandIn {

	private final HttpServer server;
	private final Path ndaJobs;
	private final Path profiles;
	/** Smithers' nodes by path (type/id/type/id...), with their properties as XML. */
	private final Map<String, String> nodes = new TreeMap<>();
	private final Map<String, JSONObject> actions = new LinkedHashMap<>();

	/**
	 * Starts the stand-in on 127.0.0.1 at the port (0: a free one), serving the NDA jobs file and
	 * the transcoding profiles file (either may be null).
	 */
	public StandIn(int port, Path ndaJobs, Path profiles) throws IOException {
		this.ndaJobs = ndaJobs;
		this.profiles = profiles;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/permissions", exchange -> answer(exchange, this::permissions));
		server.createContext("/nda", exchange -> answer(exchange, this::nda));
		server.createContext("/api", exchange -> answer(exchange, this::api));
		server.createContext("/smithers", exchange -> answer(exchange, this::smithers));
		server.createContext("/profiles", exchange -> answer(exchange, (ex, body) -> profiles == null
				? new Reply(404, NOT_FOUND) : new Reply(200, Files.readString(profiles))));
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

	private static final String NOT_FOUND = "<error id=\"404\"><message>Not found</message></error>";

	/**
	 * Smithers, under /smithers: PUT {node}/properties stores the node's properties and the
	 * child nodes (elements with an id) of the posted fsxml, when the node above it exists (else
	 * the 403 error; domains and their users, domain/d/user/u, need none); GET a node answers it with its children, GET a list (.../video) its nodes
	 * and their count; DELETE removes a node with its children.
	 */
	private synchronized Reply smithers(HttpExchange exchange, String body) throws Exception {
		String path = exchange.getRequestURI().getPath().replaceAll("^/smithers|/+$", "").replaceAll("/+", "/")
				.replaceFirst("^/", "");
		String method = exchange.getRequestMethod();
		if (method.equals("PUT") && path.endsWith("/properties")) {
			String node = path.substring(0, path.length() - "/properties".length());
			String[] parts = node.split("/");
			String parent = String.join("/", Arrays.copyOf(parts, Math.max(0, parts.length - 2)));
			if (parts.length > 4 && !nodes.containsKey(parent)) {
				return new Reply(403, "<error id=\"403\"><message>Parent does not exist</message></error>");
			}
			Element fsxml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			store(node, fsxml);
			return new Reply(200, "<fsxml><properties/></fsxml>");
		}
		if (method.equals("DELETE")) {
			boolean existed = nodes.keySet().removeIf(key -> key.equals(path) || key.startsWith(path + "/"));
			return existed ? new Reply(200, "<status id=\"200\"/>") : new Reply(404, NOT_FOUND);
		}
		if (nodes.containsKey(path)) {
			return new Reply(200, "<fsxml>" + render(path) + "</fsxml>");
		}
		if (path.split("/").length % 2 == 1) {
			StringBuilder list = new StringBuilder();
			int count = 0;
			for (String key : nodes.keySet()) {
				if (key.startsWith(path + "/") && key.split("/").length == path.split("/").length + 1) {
					list.append(render(key));
					count++;
				}
			}
			return new Reply(200, "<fsxml><properties><totalResultsAvailable>" + count
					+ "</totalResultsAvailable></properties>" + list + "</fsxml>");
		}
		return new Reply(404, NOT_FOUND);
	}

	/** Stores the node with the properties of the element and, beneath it, its children with an id. */
	private void store(String node, Element element) throws Exception {
		StringBuilder properties = new StringBuilder();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}
			Element child = (Element) children.item(i);
			if (child.getTagName().equals("properties")) {
				NodeList values = child.getChildNodes();
				for (int v = 0; v < values.getLength(); v++) {
					properties.append(xml(values.item(v)));
				}
			} else if (child.hasAttribute("id")) {
				store(node + "/" + child.getTagName() + "/" + child.getAttribute("id"), child);
			}
		}
		if (properties.toString().trim().length() > 0 || !nodes.containsKey(node)) {
			nodes.put(node, properties.toString());
		}
	}

	/** The node as fsxml: its properties and the nodes beneath it. */
	private String render(String node) {
		String[] parts = node.split("/");
		StringBuilder xml = new StringBuilder("<" + parts[parts.length - 2] + " id=\"" + parts[parts.length - 1]
				+ "\"><properties>" + nodes.get(node) + "</properties>");
		for (String key : nodes.keySet()) {
			if (key.startsWith(node + "/") && key.split("/").length == parts.length + 2) {
				xml.append(render(key));
			}
		}
		return xml.append("</" + parts[parts.length - 2] + ">").toString();
	}

	private static String xml(Node node) throws Exception {
		StringWriter out = new StringWriter();
		Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}

	public static void main(String[] args) throws IOException {
		StandIn standIn = new StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8099,
				args.length > 1 ? Paths.get(args[1]) : null, args.length > 2 ? Paths.get(args[2]) : null);
		System.out.println("Stand-in listening at " + standIn.url());
	}
}
