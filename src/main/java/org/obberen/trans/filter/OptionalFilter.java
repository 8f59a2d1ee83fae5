/*
 * An output filter plus a recognizer-gated input; the input taking buf feeds back bytes already
 * read from base before the rest.
 */
package org.obberen.trans.filter;

import java.io.IOException;

import org.obberen.trans.IStream;
import org.obberen.trans.OStream;

/**
 * A filter that input may or may not use, as its recognizer tells.
 */
public interface OptionalFilter {
	String name();
	Recognizer recognizer();
	IStream input(IStream base) throws IOException;
	IStream input(byte[] buf, int off, int len, IStream base) throws IOException;
	OStream output(OStream base) throws IOException;
}
