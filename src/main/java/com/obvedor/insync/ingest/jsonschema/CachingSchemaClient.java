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

/**
 * A {@link SchemaClient} implementation that uses Apache HTTPClient to load
 * remote schemas.
 *
 */
public class CachingSchemaClient implements SchemaClient {
	
	/** HTTPclient */
	private CloseableHttpClient client;
	
	@Inject
	public CachingSchemaClient(CloseableHttpClient client) {
		this.client = client;
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputStream get(String url) {
		// A malformed url raises IllegalArgumentException here, outside the try, so it is not
		// wrapped.
		URI uri = URI.create(url);
		HttpGet get = new HttpGet(uri);
		
		try (CloseableHttpResponse response = client.execute(get)) {
			// Read the body fully since the response is closed on return.
			return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
		} catch (Exception e) {
			// SchemaClient.get declares no checked exceptions, so transport and read failures are
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
