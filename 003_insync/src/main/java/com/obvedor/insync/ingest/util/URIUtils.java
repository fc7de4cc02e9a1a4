package com.obvedor.insync.ingest.util;

import com.google.inject.Inject;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;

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

    public URI create(String location) {
	if (location.startsWith("http://") || location.startsWith("https://")) {
	    try {
		return new URI(location);
	    } catch (URISyntaxException e) {
		throw new UncheckedIngestException(URIUtilsExceptionType.INVALID_LOCATION_ERROR)
		    .set("location", location);
	    }
	}
	// A relative path such as data/in.json is resolved by pathUtils and made absolute before toUri
	// gives a file URI.
	Path p = Paths.get(location);
	if (!p.isAbsolute()) {
	    p = pathUtils.resolve(p).toAbsolutePath();
	}
	return p.toUri();
    }

    public URL toURL(URI uri) {
	try {
	    // The checked MalformedURLException is rethrown wrapped in UncheckedIngestException, so
	    // callers need no throws clause.
	    return uri.toURL();
	} catch (MalformedURLException e) {
	    throw new UncheckedIngestException(e);
	}
    }
}
