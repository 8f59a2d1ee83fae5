/*
 * Declares storage size, emptiness and item counts shared by queue buffers.
 */
package org.obberen.util.diskqueue;

import java.io.IOException;

public interface QBuffer {

    long storageSize()
        throws IOException;

    boolean isEmpty();

    long totalItems();

    long doneItems();

    long pendingItems();

}
