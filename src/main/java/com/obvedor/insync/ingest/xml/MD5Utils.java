/*
 * Contract that maps an XML string to its MD5 string form.
 */
package com.obvedor.insync.ingest.xml;

public interface MD5Utils {

	String toMD5(String xml);

}
