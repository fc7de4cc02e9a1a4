/*
 * Lifecycle contract for a file step that can be initialized, executed, undone and closed.
 */
package com.obvedor.insync.files;

public interface FileAction
{
	public void init();
	public void execute();
	public boolean closed();
	public boolean completed();
	public void undo();
	public void close();
}
