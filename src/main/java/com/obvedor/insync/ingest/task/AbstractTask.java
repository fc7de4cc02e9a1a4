/*
 * Gives tasks a guarded lifecycle. execute runs before, apply and after, and a task runs at most
 * once. rollback undoes a completed task and then closes it. The closed and completed flags decide
 * which calls are allowed, and misuse raises the matching TaskExceptionType. Subclasses supply
 * apply, may override the hooks, and call contribute to hand a value to the executor.
 */
package com.obvedor.insync.ingest.task;

import com.obvedor.insync.ingest.exception.IngestException;

public abstract class AbstractTask implements Task {

  private Object contribution = null;
  private boolean closed = false;
  private boolean completed = false;

  protected void before() {
    // nothing to do here, override whenever
  }

  protected void doBefore() {
    before();
  }

  protected void contribute(Object contribution) {
    this.contribution = contribution;
  }

  @Override
  public Object getContribution() {
    return contribution;
  }

  protected abstract void apply() throws Exception;

  protected void after() {
    // nothing to do here, override whenever
  }

  protected void doAfter() {
    after();
    completed = true;
  }

  /**
   * If apply throws, after is skipped and completed stays false, so the task can run again but
   * cannot be rolled back.
   */
  @Override
  final public void execute() throws Exception {
    if (!closed && !completed) {
      doBefore();
      apply();
      doAfter();
    } else {
      if (closed) {
        throw new IngestException(TaskExceptionType.EXECUTE_CLOSED);
      } else {
        throw new IngestException(TaskExceptionType.EXECUTE_COMPLETED);
      }
    }
  }

  public void doBeforeRollback() {
    // nothing by default
  }

  public void doRollback() throws Exception {
    // nothing by default
  }

  /**
   * Closing here means a rolled-back task can be neither executed nor rolled back again.
   */
  public void doAfterRollback() throws Exception {
    close();
  }

  public void doClose() throws Exception {
    // nothing by default
  }

  @Override
  final public void close() throws Exception {
    doClose();
    closed = true;
  }

  @Override
  final public boolean closed() {
    return closed;
  }

  @Override
  final public boolean completed() {
    return completed;
  }

  @Override
  final public void rollback() throws Exception {
    if (!closed && completed) {
      doBeforeRollback();
      doRollback();
      doAfterRollback();
    } else {
      if (closed) {
        throw new IngestException(TaskExceptionType.ROLLBACK_CLOSED);
      } else {
        throw new IngestException(TaskExceptionType.ROLLBACK_INCOMPLETE);
      }
    }
  }
}
