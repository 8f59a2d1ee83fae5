/*
 * Contract for incremental byte transforms: callers feed input, pull output, finish, then end to
 * release resources.
 */
package org.obberen.trans.comp;

import java.io.IOException;

public interface Transform {
	boolean needsInput();
	void setInput(byte[] buf, int off, int len);
	void finish() throws IOException;
	
	int remaining();
	int retrieve(byte[] buf, int off, int len, boolean flushing)
		throws IOException;
	
	boolean finished();
	
	long totalIn();
	long totalOut();
	
	void end();
}
