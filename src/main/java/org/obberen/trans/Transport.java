/*
 * Pairs an input stream and an output stream over one C.
 */
package org.obberen.trans;

import java.io.IOException;

/**
 * Two-way byte transport over some C.
 */
public interface Transport<C> {
	IStream input() throws IOException;
	OStream output() throws IOException;
}
