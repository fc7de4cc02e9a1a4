package com.obvedor.insync.ingest.util;

import com.google.inject.Inject;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JsonOrgJsonProvider;
import com.jayway.jsonpath.spi.mapper.JsonOrgMappingProvider;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.io.IO;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.everit.json.schema.Schema;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses, queries and validates JSON documents.
 */
public class JSONUtils {

	/**
	 * ALWAYS_RETURN_LIST makes every read return a JSONArray, even for a definite path, so the
	 * cast in jsonPath holds. SUPPRESS_EXCEPTIONS turns missing paths into empty or null results
	 * instead of exceptions.
	 */
	private static final Configuration JSON_PATH_CONFIG = Configuration.builder()
			.jsonProvider(new JsonOrgJsonProvider())
			.mappingProvider(new JsonOrgMappingProvider())
			.options(Option.ALWAYS_RETURN_LIST, Option.SUPPRESS_EXCEPTIONS)
			.build();

	private IO io;
	private PathUtils pathUtils;
	private SchemaLoader.SchemaLoaderBuilder schemaLoaderBuilder;

	@Inject
	public JSONUtils(IO io, PathUtils pathUtils, SchemaLoader.SchemaLoaderBuilder schemaLoaderBuilder) {
		this.io = io;
		this.pathUtils = pathUtils;
		this.schemaLoaderBuilder = schemaLoaderBuilder;
	}

	/**
	 * Parses a JSON value: an object, an array or a plain value.
	 */
	public Object parse(String json) throws IngestException {
		try {
			return new JSONTokener(json).nextValue();
		} catch (JSONException e) {
			throw new IngestException(JSONUtilsExceptionType.MALFORMED_JSON_ERROR, e).set("json", json);
		}
	}

	public JSONObject parse(InputStream stream) throws IngestException, IOException {
		String json = io.readInputStreamToString(stream);
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			throw new IngestException(JSONUtilsExceptionType.MALFORMED_JSON_OBJECT_ERROR, e).set("json", json);
		}
	}

	/**
	 * Unlike parse, this throws the unchecked JSONException on bad input.
	 */
	public JSONObject parseObject(String json) {
		return new JSONObject(json);
	}

	public JSONArray parseArray(String json) {
		return new JSONArray(json);
	}

	/**
	 * Selects the values at a JSON path.
	 *
	 * @param path the JSON path
	 * @param json a JSONObject, a JSONArray or a JSON string
	 * @return the values found, empty when the path selects nothing or is invalid
	 */
	public Optional<JSONArray> jsonPath(String path, Object json) {
		JSONArray result;
		try {
			// The input is serialized with toString and parsed again, so a JSONObject, a JSONArray
			// or JSON text all work.
			result = JsonPath.using(JSON_PATH_CONFIG).parse(json.toString()).read(path);
		} catch (RuntimeException e) {
			return Optional.empty();
		}
		// An empty array also yields empty, so callers' orElse(new JSONArray()) covers null, empty
		// and failed reads alike.
		return Optional.ofNullable(result).filter(found -> !found.isEmpty());
	}

	public Map<String, Object> toMap(JSONObject json) {
		return json.toMap();
	}

	public List<Object> toList(JSONArray json) {
		return json.toList();
	}

	public String prettyPrint(String json) throws IngestException {
		try {
			Object value = new JSONTokener(json).nextValue();
			// Only objects and arrays are printed, indented by two spaces. A plain value raises
			// ClassCastException and becomes an IngestException.
			return value instanceof JSONArray ? ((JSONArray) value).toString(2) : ((JSONObject) value).toString(2);
		} catch (JSONException | ClassCastException e) {
			throw new IngestException(JSONUtilsExceptionType.PRETTY_PRINT_JSON_ERROR, e);
		}
	}

	/**
	 * Validates the JSON file at a path against the JSON schema at a location: a URI, or a path
	 * relative to the configuration's folder.
	 */
	public void checkValidToSchema(String path, String schemaLocation)
			throws IngestException, IOException, URISyntaxException {
		URI schemaURI = new URI(schemaLocation);
		// A location without a scheme, such as "schemas/a.json", is a path resolved against the
		// configuration's folder.
		if (schemaURI.getScheme() == null) {
			schemaURI = pathUtils.resolve(Paths.get(schemaLocation)).toUri();
		}
		JSONObject schemaJson = parseObject(io.readURIToString(schemaURI));
		// The resolution scope lets relative $ref entries in the schema resolve against the
		// schema's own location.
		Schema schema = schemaLoaderBuilder.schemaJson(schemaJson).resolutionScope(schemaURI).build().load()
				.build();
		try {
			// Parsed as any JSON value, so the schema decides whether an object, an array or a
			// plain value is valid. getAllMessages collects the nested violations too.
			schema.validate(parse(io.readFileToString(Paths.get(path))));
		} catch (ValidationException e) {
			throw new IngestException(JSONUtilsExceptionType.VALIDATION_ERROR, e)
					.set("errors", e.getAllMessages());
		}
	}
}
