/*
 * Wraps a base input or output stream in a filter's stream.
 */
package org.obberen.trans.filter;

import java.io.IOException;

import org.obberen.trans.IStream;
import org.obberen.trans.OStream;

public interface FilterFactory {
	IStream input(IStream base) throws IOException;
	OStream output(OStream base) throws IOException;
}
