/*
 * Turns header bytes into text with ISO-8859-1, so each byte gives exactly one char.
 */
package org.obberen.cc.io;

import java.nio.charset.StandardCharsets;

public class Charsets {
	/**
	 * One char a byte: ASCII, and Latin-1 above 127, as in gzip header texts.
	 */
	public static String ascii(byte[] bs, int off, int len) {
		return new String(bs, off, len, StandardCharsets.ISO_8859_1);
	}
}
