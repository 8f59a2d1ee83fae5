/*
 * BufferChunk.storeTo hands over its flag, item ends and data as ranges; the returned count is the
 * stored size.
 */
package org.obberen.util.diskqueue;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stores a chunk's items and returns the bytes it took.
 */
public interface ChunkWriter extends Closeable {

    long write(boolean isFirstPartial,
               int[] itemsEnds, int einit, int elen,
               byte[] itemsBytes, int binit, int blen)
        throws IOException;

}
