/*
 * Apache HttpClient retry policy that logs each retry with the target host and the attempt count.
 */
package com.obvedor.insync.ingest.network;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.Logger;

/**
 * Retries a failed HTTP request a few times, unless the failure cannot pass by itself or the
 * request is not idempotent; every retry is logged.
 */
public class RequestRetryHandler implements HttpRequestRetryHandler {

	private static final int MAX_RETRIES = 3;

	private final Logger logger;

	public RequestRetryHandler(Logger logger) {
		this.logger = logger;
	}

	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		// HttpClient passes the number of executions so far, so counts 1 to 3 retry and 4 stops,
		// for at most four tries; interruptions (socket timeouts included), unknown hosts and TLS
		// failures end at once.
		if (executionCount > MAX_RETRIES || exception instanceof InterruptedIOException
				|| exception instanceof UnknownHostException || exception instanceof SSLException) {
			return false;
		}
		HttpClientContext clientContext = HttpClientContext.adapt(context);
		// Requests with a body, such as POST or PUT, are never retried.
		if (clientContext.getRequest() instanceof HttpEntityEnclosingRequest) {
			return false;
		}
		logger.warn(MessageFormat.format("Retrying request to \"{0}\" ({1}) after: {2}",
				clientContext.getTargetHost(), executionCount, exception.getMessage()));
		return true;
	}
}
