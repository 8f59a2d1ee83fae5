/*
 * Declares a QBuffer filled through offer and finished with fillDone.
 */
package org.obberen.util.diskqueue;

import java.io.IOException;

public interface OutBufferChunk extends QBuffer {

    boolean offer(boolean isFirstPartial,
                  byte[] msgbuf, int off, int len);

    void fillDone()
        throws IOException;

}
