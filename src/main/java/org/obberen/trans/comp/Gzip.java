/*
 * Gives constants and helpers for the gzip format: the identification bytes 0x1f and 0x8b, the
 * deflate method code and the FLG bit masks with tests on them. It also gives a little-endian
 * ByteBuffer view for reading multi-byte header and trailer fields.
 */
package org.obberen.trans.comp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public
class Gzip
{
    public static final byte ID1 = 31;
    public static final byte ID2 = -117;
    public static final byte DEFLATE = 8;

    public static final int FTEXT = 1;
    public static final int FHCRC = 2;
    public static final int FEXTRA = 4;
    public static final int FNAME = 8;
    public static final int FCOMMENT = 16;

    public static
    boolean hasHeaderCRC(int flags)
    {
	return has(FHCRC, flags);
    }

    public static
    boolean hasExtra(int flags)
    {
	return has(FEXTRA, flags);
    }

    public static
    boolean hasName(int flags)
    {
	return has(FNAME, flags);
    }

    public static
    boolean hasComment(int flags)
    {
	return has(FCOMMENT, flags);
    }

    public static
    boolean has(int wanted, int flags)
    {
	// True when any bit of wanted is set in flags.
	return (flags & wanted) != 0;
    }

    public static
    ByteBuffer buffer(byte[] buf, int init, int len)
    {
	return ByteBuffer.wrap(buf, init, len)
	    .order(ByteOrder.LITTLE_ENDIAN);
    }
}
