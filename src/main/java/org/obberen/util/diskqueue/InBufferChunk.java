/*
 * Declares a QBuffer whose contents are sent to an OStream, with first-item partial state.
 */
package org.obberen.util.diskqueue;

import java.io.IOException;

import org.obberen.trans.OStream;

public interface InBufferChunk extends QBuffer {

    boolean isFirstPartial();

    boolean adjustPartial();

    boolean sendTo(OStream enq)
        throws IOException;

    void sendDone()
        throws IOException;

}
