/*
 * A task whose apply writes a debug and an info log line and then always throws a plain checked
 * Exception, so it never completes normally.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.obvedor.insync.ingest.task.AbstractTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestErrorTask extends AbstractTask {

	private Logger logger = LogManager.getLogger(this.getClass());

	@Override
	protected void apply() throws Exception {
		logger.debug("apply()");

		logger.info("This task is a fuck-up");

		throw new Exception("Hello");
	}
}
