/*
 * Checked exception that only wraps another exception as its cause.
 */
package com.obvedor.insync.ingest.xml;

public class XMLWellFormedCheckerException extends Exception {

	private static final long serialVersionUID = -1858039842789916104L;

	public XMLWellFormedCheckerException(Exception e) {
		super(e);
	}
}
