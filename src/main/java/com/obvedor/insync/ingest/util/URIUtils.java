package com.obvedor.insync.ingest.util;

import com.google.inject.Inject;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

public class URIUtils {
	private PathUtils pathUtils;

	@Inject
	public URIUtils(PathUtils pathUtils) {
		this.pathUtils = pathUtils;
	}

	public URI create(String location) throws URISyntaxException {
		if (!location.startsWith("http://") && !location.startsWith("https://")) {
			Path p = Paths.get(location);
			
			if (!p.isAbsolute()) {
				// toAbsolutePath also covers a relative root.
				p = pathUtils.resolve(p).toAbsolutePath();
			}
			
			return p.toUri();
		} else {
			return new URI(location);
		}
	}
	
	public URL toURL(URI uri) throws MalformedURLException {
		return uri.toURL();
	}
}
