/*
 * The read side used by filters and transports: callers poll, taking 0 as "try later" and -1 as
 * the end.
 */
package org.obberen.trans;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Non-blocking in-stream. Counts are what is there now: 0 when nothing yet, -1 once the stream
 * has ended.
 */
public interface IStream {
	int available() throws IOException;
	int read(byte[] bs, int off, int len) throws IOException;
	int read(ByteBuffer bs) throws IOException;
}
