/*
 * BufferChunk calls isPartialAllowed from offer, fillDone from fillDone and sendDone from
 * sendDone, each passing itself.
 */
package org.obberen.util.diskqueue;

import java.io.IOException;

/**
 * What a chunk calls on the queue that made it.
 */
public interface ChunkedBufferTriggers {

    boolean isPartialAllowed(BufferChunk chunk);

    void fillDone(BufferChunk chunk)
        throws IOException;

    void sendDone(BufferChunk chunk)
        throws IOException;

}
