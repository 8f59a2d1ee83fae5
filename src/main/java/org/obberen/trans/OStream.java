/*
 * The write side: callers retry writes that took fewer bytes than offered and call flush until it
 * returns 0.
 */
package org.obberen.trans;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Non-blocking out-stream. write returns the bytes taken, 0 when none can be taken now; flush
 * returns the bytes still pending, 0 when all went out.
 */
public interface OStream {
	int write(byte[] bs, int off, int len) throws IOException;
	int write(ByteBuffer bs) throws IOException;
	int flush() throws IOException;
}
