/*
 * Base for reversible file steps with a one-way lifecycle: init runs doInit once, execute runs
 * init first if needed and then the before, do and post execute hooks, and undo runs doUndo and
 * then closes the action. Three flags hold the state, and once closed, init, execute and undo all
 * refuse with IS_CLOSED. The post hooks set the flags, so an override that skips super leaves its
 * flag unset.
 */
package com.obvedor.insync.files;

import com.obvedor.insync.ingest.exception.UncheckedIngestException;

public abstract class AbstractFileAction implements FileAction
{
	public static final String NOT_INITIALIZED_ERROR_MESSAGE = "Not initialized!";
	public static final String EXECUTE_UNDONE_ERROR_MESSAGE = "Cannot execute, action is undone!";
	public static final String UNDO_ALREADY_UNDONE_ERROR_MESSAGE = "Cannot undo, action is already undone!";
	public static final String UNDO_NOT_INIT_ERROR_MESSAGE = "Can't undo, action not initialized!";
	public static final String CANT_INIT_ALREADY_INIT_ERROR_MESSAGE = "Can't initialize, already initialized!";
	public static final String CANT_INIT_ALREADY_UNDONE = "Can't initialize, already undone!";

	private boolean initialized = false;
	private boolean completed = false;
	private boolean closed = false;

	@Override
	public final void init()
	{
		// When both flags hold, already initialized wins, so a closed initialized action reports
		// ALREADY_INITIALIZED.
		if(initialized || closed)
		{	
			if(initialized)
				throw new UncheckedIngestException(FileActionExceptionType.ALREADY_INITIALIZED);
			else
				throw new UncheckedIngestException(FileActionExceptionType.IS_CLOSED);
		}

		try
		{
			doInit();
		}	
		catch(Exception e)
		{
			throw new UncheckedIngestException(FileActionExceptionType.INIT_ERROR, e);
		}

		// Reached only when doInit returned normally, so a failed init leaves the action
		// uninitialized and init may be called again.
		postInit();
	}

	public abstract void doInit();

	protected void postInit()
	{
		this.initialized = true;
	}

	@Override
	public final void undo()
	{
		if(!initialized || closed)
		{
			if(closed)
				throw new UncheckedIngestException(FileActionExceptionType.IS_CLOSED);	

			throw new UncheckedIngestException(FileActionExceptionType.NOT_INITIALIZED);
		}

		// Undo needs only init, not execute, and completed is neither checked nor reset.
		doUndo();
		postUndo();
	}

	protected abstract void doUndo();

	protected void postUndo()
	{
		this.closed = true;
	}

	protected void beforeExecute() {};

	@Override
	public final void execute()
	{
		if(closed)
			throw new UncheckedIngestException(FileActionExceptionType.IS_CLOSED);

		if(!initialized)
			init();

		try
		{
			beforeExecute();
			doExecute();
			postExecute();
		}
		catch(Exception e)
		{
			// Any failure in the three hooks is wrapped, and completed stays false because
			// postExecute was skipped.
			throw new UncheckedIngestException(e);
		}
	}

	protected abstract void doExecute();

	protected void postExecute()
	{
		this.completed = true;
	}

	@Override
	public boolean completed()
	{
		return completed;
	}

	public boolean closed()
	{
		return closed;
	}

	@Override
	public void close()
	{
		closed = true;
	}
}
