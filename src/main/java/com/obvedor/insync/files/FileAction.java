package com.obvedor.insync.files;

import com.obvedor.insync.ingest.exception.IngestException;

import java.io.IOException;

public interface FileAction {

	void init() throws IngestException;

	/**
	 * May be called again after completing, unless the action is closed.
	 */
	void execute() throws IngestException, Exception;


	/**
	 * True once the action has been undone or closed. Later calls may then throw an
	 * IngestException.
	 */
	boolean closed();

	boolean completed();

    /**
     * Undoes the action, ie puts the file(s) back where they were.
     *
     * @throws Exception
     */
    void undo() throws IngestException, Exception;

    /**
     * Closes the action and assumes it will not be used anymore. Calling
     * methods on closes actions will/can result in an IngestException being
     * thrown. Situations where a close() should be called from the
     * implementing class are when after executing there isn't a need to be able
     * to undo the action.
     * @throws Exception 
     */
    void close() throws IOException, Exception;


}
