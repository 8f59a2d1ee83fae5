/*
 * A queue of chunks that also receives their triggers, so one object fills, drains and tracks
 * them.
 */
package org.obberen.util.diskqueue;

import java.io.IOException;

/**
 * A queue of chunks: filled through toOffer, read through peek.
 */
public interface ChunkedBuffer extends QBuffer, ChunkedBufferTriggers {

    boolean adjustPartial()
        throws IOException;

    OutBufferChunk toOffer();

    InBufferChunk peek()
        throws IOException;

}
