package com.obvedor.insync.ingest.jsonschema;

import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.everit.json.schema.loader.SchemaClient;

public class CachingSchemaClient extends SchemaClient {

	private CloseableHttpClient client;
	
	@Inject
	public CachingSchemaClient(CloseableHttpClient client) {
		this.client = client;
	}

	@Override
	public InputStream get(String url) {
		
		URI uri = URI.create(url);
		
		HttpGet get = new HttpGet(uri);
		
		try (CloseableHttpResponse response = client.execute(get)) {
			// Read the body before the response is closed.
			return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

}
