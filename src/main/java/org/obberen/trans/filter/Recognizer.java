/*
 * Judges the bytes buf[init, end) seen so far; AltFactory sizes its read-ahead by maxNeeded and
 * stops waiting once that many bytes have come.
 */
package org.obberen.trans.filter;

import java.io.IOException;

import org.obberen.trans.IStream;

/**
 * Tells a filter's data from its first bytes.
 */
public interface Recognizer {
	int maxNeeded();
	Recognition accepts(byte[] buf, int init, int end);
	/**
	 * The filter's stream over base; buf[off, off+len), already read from base, comes first.
	 */
	IStream input(byte[] buf, int off, int len, IStream base) throws IOException;
}
