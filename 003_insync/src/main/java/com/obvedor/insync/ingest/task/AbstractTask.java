package com.obvedor.insync.ingest.task;

import com.obvedor.insync.ingest.exception.UncheckedIngestException;

public abstract class AbstractTask implements Task {

	private Object contribution;
	private boolean closed;
	private boolean completed;

	public AbstractTask() {

		this.contribution = null;
		this.closed = false;
		this.completed = false;

	}

	protected void before() {

		// Can be overridden by implementing classes

	}

	protected void doBefore() {

		// This is here to expose internal event handling before subclasses have their
		// way with everything

		this.before();

	}

	protected void contribute(Object contribution) {

		this.contribution = contribution;

	}

	public Object getContribution() {

		return this.contribution;

	}

	protected abstract void apply();

	protected void after() {

		// Can be overridden by implementing classes

	}

	protected void doAfter() {

		// This is here to expose internal event handling after subclasses have their
		// way with everything

		this.after();

		this.completed = true;

	}

	public final void execute() {

		if (this.closed || this.completed) {

			if (this.closed) throw new UncheckedIngestException(TaskExceptionType.EXECUTE_CLOSED);

			else throw new UncheckedIngestException(TaskExceptionType.EXECUTE_COMPLETED);

		}

		this.doBefore();
		this.apply();
		this.doAfter();

	}

	public void doBeforeRollback() {

		// Can be overridden by implementing classes

	}

	public void doRollback() {

		// Can be overridden by implementing classes

	}

	public void doAfterRollback() {

		// Can be overridden by implementing classes

		this.close();

	}

	public void doClose() {

		// Hook for implementing classes, called when the task is closed

	}

	public final void close() {

		this.doClose();

		this.closed = true;

	}

	public final boolean closed() {

		return this.closed;

	}

	public final boolean completed() {

		return this.completed;

	}

	public final void rollback() {

		if (this.closed || !this.completed) {

			if (this.closed) throw new UncheckedIngestException(TaskExceptionType.ROLLBACK_CLOSED);

			else throw new UncheckedIngestException(TaskExceptionType.ROLLBACK_INCOMPLETE);

		}

		this.doBeforeRollback();
		this.doRollback();
		this.doAfterRollback();

	}

}
