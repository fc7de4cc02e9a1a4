/*
 * A task whose apply blocks the calling thread for five seconds between log lines, and whose
 * rollback only logs a message.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.obvedor.insync.ingest.task.AbstractTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestTask extends AbstractTask {

	private static final Logger logger = LogManager.getLogger(TestTask.class);
	
	@Override
	protected void apply() {
		logger.debug("apply()");

		logger.info("This task is just going to snooze for a bit");

		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		logger.info("That was refreshing, continue.");

		logger.debug("/apply");
	}
	
	@Override
	public void doRollback() {
		logger.info("Rolling back, encountered an error!");
	}
}
