/*
 * Loads the project numbers marked as NDA from a JSON endpoint once, when the object is built, and
 * then answers membership checks from that list.
 */
package com.obvedor.insync.files;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class NDA {
	
	private List<Integer> ndaProjects;
	private static final Logger logger = LogManager.getLogger(NDA.class);
	
	/**
	 * An empty URL skips the network call, so isNDA returns false for every project.
	 */
	public NDA(String url) throws IOException {
		
		if(url.equals("")) {
			logger.info("No NDA server, defining empty NDA list");
			ndaProjects = new ArrayList<Integer>(0);
			return;
		}
		
		// get project NDAs
		JSONObject json = getJSONFromURL(url);
		// Expects a top-level object whose "jobs" array holds integers; org.json throws an
		// unchecked JSONException if it is missing or not numeric.
		JSONArray jobs = json.getJSONArray("jobs");
		
		ndaProjects = new ArrayList<Integer>(jobs.length());
		for(int i=0; i<jobs.length(); i++) {
			ndaProjects.add(jobs.getInt(i));
		}
	}
	
	// returns true if given projectno is an NDA project
	public boolean isNDA(String projectno) {
		// The argument is parsed as a decimal int, so "0042" matches 42, and non-numeric text
		// throws NumberFormatException.
		return ndaProjects.contains(Integer.parseInt(projectno));
	}

	/**
	 * Retrieve JSON from a URL.
	 * 
	 * @param url			: URL to the JSON file
	 * @return				: json
	 * @throws IOException	: When exceptions occur reading the JSON
	 */
	private JSONObject getJSONFromURL(String url) throws IOException {
		JSONObject json = new JSONObject();
		try {
			// Reads the whole response as UTF-8, one character at a time, before parsing it.
			InputStream inputStream = new URL(url).openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
			StringBuilder jsonString = new StringBuilder();
			int character;
			while((character = reader.read()) != -1) {
				jsonString.append((char)character);
			}
			reader.close();
			inputStream.close();
			json = new JSONObject(jsonString.toString());
		} catch (IOException e) {
			throw e;
		}
		return json;
	}
}
