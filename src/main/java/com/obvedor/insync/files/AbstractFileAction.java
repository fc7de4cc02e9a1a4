/*
 * Runs a file action through a fixed lifecycle whose hooks subclasses supply: init, then execute,
 * then either undo or close. Three flags hold the shared state: initialized is set after a
 * successful doInit, completed after doExecute, and closed by undo or close. Every public entry
 * point checks these flags first, and execute calls init itself when it has not run yet.
 */
package com.obvedor.insync.files;

import com.obvedor.insync.ingest.exception.IngestException;

public abstract class AbstractFileAction implements FileAction {

    private boolean initialized = false;

    private boolean completed = false;

    private boolean closed = false;


    /**
     * When both flags are set, ALREADY_INITIALIZED wins over IS_CLOSED. If doInit fails, its error
     * is wrapped as INIT_ERROR and initialized stays false, so init can be called again.
     */
    public final void init() throws IngestException {
        if (initialized || closed) {
            if (initialized) {
                throw new IngestException(FileActionExceptionType.ALREADY_INITIALIZED);
            }
            else {
                throw new IngestException(FileActionExceptionType.IS_CLOSED);
            }
        }
       
        try {
            doInit();
        } catch (Exception e) {
            throw new IngestException(FileActionExceptionType.INIT_ERROR, e);
        }
        postInit();
    }

    /**
     * Initializer that always needs to be implemented.
     * @throws Exception 
     */
    abstract public void doInit() throws Exception;


    protected void postInit() {
        this.initialized = true;
    }


    @Override
    public final void undo() throws Exception {
        // Undo needs a successful init and an open action, and closed is checked first. Because
        // postUndo closes the action, a second undo throws IS_CLOSED.
        if (!initialized || closed) {
            if (closed) {
                throw new IngestException(FileActionExceptionType.IS_CLOSED);
            }
            else {
                throw new IngestException(FileActionExceptionType.NOT_INITIALIZED);
            }
        }

        // If doUndo throws, postUndo is skipped and the action stays open.
        doUndo();
        postUndo();
    }

    abstract protected void doUndo() throws Exception;


    protected void postUndo() {
        this.closed = true;
    }


    /**
     * Allows the implementing class to execute some action just before execute
     * is started.
     */
    protected void beforeExecute() {
    }

    @Override
    public final void execute() throws Exception {
        if (closed) {
            throw new IngestException(FileActionExceptionType.IS_CLOSED);
        }
        if (!initialized) {
            // This sits outside the try, so an IngestException from init reaches the caller
            // unwrapped.
            init();
        }

        // Any hook failure becomes a generic IngestException and completed stays false. Nothing
        // here stops execute from running again after it has completed.
        try {
            beforeExecute();
            doExecute();
            postExecute();

        } catch (Exception e) {
            throw new IngestException("Something went wrong executing file action", e);
        }
    }

    /**
     * Actual code that has to happen when the transaction is executed
     * @throws Exception 
     */
    abstract protected void doExecute() throws Exception;

    /**
     * Post execute action which marks the transaction as complete.
     */
    protected void postExecute() {
        this.completed = true;
    }

    @Override
    public boolean completed() {
        return completed;
    }

    public boolean closed() {
        return closed;
    }

    @Override
    public void close() throws Exception {
        // Only sets the flag; subclasses override this to clear their own files and call super
        // first.
        closed = true;
    }


}
