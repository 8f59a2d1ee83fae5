/*
 * Decodes a gzip member incrementally: callers supply compressed bytes with setInput and pull
 * decompressed bytes with retrieve, which moves a state machine from header to body to trailer to
 * end. Header parses the fixed fields and the optional extra, name, comment and header CRC. The
 * body goes to a raw Inflater, and Trailer checks the stored data CRC and length against what was
 * produced. All three stages share the input window buf[init, end), each moving init past what it
 * used. Once finished, remaining reports the bytes left after the trailer.
 */
package org.obberen.trans.comp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.obberen.cc.io.Charsets;
import org.obberen.cc.io.IOFormatException;

public
class GunzipTransform implements Transform
{

    public static final int DEFAULT_MAX_HEADER_TEXT = 4096;

    // Shared objects

    protected final Inflater inflater = new Inflater(true);

    // Configuration

    protected boolean checkHeaderCRC = false;
    /**
     * Upper bound for growing the header text buffer; text beyond it is skipped or rejected
     * according to dropTextOverflow.
     */
    protected int maxHeaderText = DEFAULT_MAX_HEADER_TEXT;
    protected boolean dropTextOverflow = true;

    // Cycle

    protected CRC32 crc = null;
    protected Header header = new Header();
    protected Trailer trailer = new Trailer();

    // State

    protected static final int ATHEADER = 0;
    protected static final int ATBODY = 1;
    protected static final int ATTRAILER = 2;
    protected static final int ATEND = 3;

    /**
     * Moves one step at a time from ATHEADER to ATEND; retrieve's fall-through switch depends on
     * this order.
     */
    protected int state = ATHEADER;

    // Buffer management

    protected byte[] buf = null;
    protected int init;
    protected int end = 0;

    // Construction/configuration

    public GunzipTransform()
    {
	this.init = 0;
    }

    public GunzipTransform checkHeaderCRC(boolean value)
    {
	this.checkHeaderCRC = value;
	
	return this;
    }

    public GunzipTransform checkDataCRC(boolean value)
    {
	this.crc = value ? new CRC32(): null;
	
	return this;
    }

    public GunzipTransform maxHeaderText(int maxHeaderText)
    {
	this.maxHeaderText = maxHeaderText;
	
	return this;
    }

    public GunzipTransform dropTextOverflow(boolean value)
    {
	this.dropTextOverflow = value;
	
	return this;
    }

    // Accessors

    public Header header()
    {
	return this.header;
    }

    public boolean needsInput()
    {
	// True only when the window is used up; once the trailer is done no more input is wanted.
	return end <= init && state != ATEND;
    }

    public void setInput(byte[] buf, int init, int len)
    {
	// The array is kept by reference and handed to the inflater, so its contents in this range
	// must stay unchanged until needsInput turns true.
	this.buf = buf;
	this.init = init;
	this.end = init + len;
    }

    public void finish()
	throws IOException
    {
	// Input ending anywhere before ATEND, including mid-header or mid-trailer, is a truncated
	// stream.
	if (state != ATEND)
	{
	    partialData();
	}
    }

    public int remaining()
    {
	// Bytes after the trailer, such as a further concatenated member; before the end it reports 0.
	return state == ATEND? end - init: 0;
    }

    // Actions and controlled state

    public int retrieve
	(byte[] buf, int off, int len,
	 boolean flushing)
	throws IOException
    {
	int n = 0;
	// Cases fall through on purpose, so one call can finish the header, inflate data and read the
	// trailer. A break leaves state as it is, so the next call resumes where input ran out.
	switch (state)
	{
	case ATHEADER:
	    this.init = header.consume(this.buf, this.init, this.end);
	    if (header.needsInput()) break;
	    state += 1;
	case ATBODY:
	    // The inflater keeps its own position in the bytes it was given, so it is fed only once it
	    // has used them up; feeding it again earlier would inflate the same bytes twice.
	    if (inflater.needsInput()) inflater.setInput(this.buf, this.init, this.end - this.init);
	    n = inflate(buf, off, len);
	    // Only the n bytes just produced are added, so the data CRC follows the output in order
	    // across calls.
	    if (crc != null) crc.update(buf, off, n);
	    if (!inflater.finished())
	    {
		// The inflater has taken everything up to end, so the window is marked used and needsInput
		// turns true.
		if (inflater.needsInput()) this.init = this.end;
		break;
	    }
	    state += 1;
	    // The inflater may have been given bytes past the deflate stream, so init moves back to
	    // the first trailer byte. Example: with end 100 and getRemaining 8, init becomes 92.
	    this.init = this.end - inflater.getRemaining();
	case ATTRAILER:
	    this.init = trailer.consume(this.buf, this.init, this.end);
	    if (trailer.needsInput()) break;
	    trailer.dispose();
	    state += 1;
	}

	return n;
    }

    protected int inflate(byte[] buf, int off, int len)
	throws IOException
    {
	try
	{
	    return inflater.inflate(buf, off, len);
	}
	catch (DataFormatException x)
	{
	    throw new IOFormatException(x);
	}
    }

    // Results

    public boolean finished()
    {
	return state == ATEND;
    }

    public long totalIn()
    {
	// Counts the header bytes, the bytes the inflater read and the trailer bytes; bytes after the
	// trailer are excluded.
	return header.consumed() + inflater.getBytesRead() + trailer.consumed();
    }

    public long totalOut()
    {
	return inflater.getBytesWritten();
    }

    // Release resources

    public void end()
    {
	header.dispose();
	trailer.dispose();
	inflater.end();
	state = ATEND;
    }

    protected void partialData()
	throws IOException
    {
	throw new IOFormatException("Gzip stream ended prematurely");
    }

    // Common components

    protected interface Border
    {
	void dispose();

	int consumed();

	boolean needsInput();

	int consume(byte[] buf, int init, int end)
	    throws IOFormatException;
    }

    /**
     * Parses the gzip header incrementally through consume. Each substate waits for its bytes and
     * resumes in a later call when input runs out.
     */
    public
    class Header
    {
	// Substates

	protected static final int ATINIT = 0;
	protected static final int ATXLEN = 1;
	protected static final int ATEXTRA = 2;
	protected static final int ATFILENAME = 3;
	protected static final int ATCOMMENT = 4;
	protected static final int ATCRC = 5;
	protected static final int ATEND = 6;

	/**
	 * Goes from ATINIT to ATEND in order; substates whose flag is clear are passed without reading
	 * input.
	 */
	protected int state = ATINIT;
	
	// Partial CRC
	
	protected CRC32 crc = new CRC32();
	/**
	 * Holds the CRC32 of the header bytes before the stored CRC field, captured on reaching ATCRC.
	 */
	protected int crcval = 0;
	
	// Fixed header

	protected byte[] buf = new byte[10];
	/**
	 * Counts the bytes collected so far for the current field, in buf or, for the extra field, in
	 * extra; each field's processing resets it to 0.
	 */
	protected int pend = 0;
	protected int total = 0;

	protected int compressionMethod = 0;
	protected int flags = 0;
	protected int lastModified = 0;
	protected int xflags = 0;
	protected int os = 0;

	protected byte[] extra = null;
	protected String filename = null;
	protected String comment = null;

	public Header()
	{
	}

	public boolean ready()
	{
	    return !needsInput();
	}

	public int compressionMethod() { return compressionMethod; }
	public int lasModified() { return lastModified; }
	public int xflags() { return xflags; }
	public int os() { return os; }

	public byte[] extra() { return extra; }
	public String filename() { return filename; }
	public String comment() { return comment; }

	protected void dispose()
	{
	    this.crc = null;
	    this.buf = null;
	    this.extra = null;
	    this.comment = null;
	    this.filename = null;
	}

	protected int consumed()
	{
	    return total;
	}

	protected boolean needsInput()
	{
	    return state != ATEND;
	}

	protected int consume(byte[] buf, int init, int end)
	    throws IOFormatException
	{
	    if (ATEND <= state || end <= init) return init;

	    int off = init;
	    switch (state)
	    {
	    case ATINIT:
		// The fixed part is 10 bytes: ID1, ID2, CM, FLG, four MTIME bytes, XFL and OS.
		off = loadN(10, buf, off, end);
		if (pend < 10) break;
		processFixed();
		state += 1;
	    case ATXLEN:
		if (Gzip.hasExtra(flags))
		{
		    off = loadN(2, buf, off, end);
		    if (pend < 2) break;
		    processXLength();
		}
		state += 1;
	    case ATEXTRA:
		if (Gzip.hasExtra(flags))
		{
		    off = loadExtra(buf, off, end);
		    // extra was sized from XLEN, so the field is complete when pend reaches its length; an
		    // XLEN of 0 completes at once.
		    if (pend < extra.length) break;
		    pend = 0;
		}
		state += 1;
	    case ATFILENAME:
		if (Gzip.hasName(flags))
		{
		    off = loadZ(buf, off, end);
		    // loadZ returns end when no terminator has been seen, so the text continues in the
		    // next call.
		    if (end <= off) break;
		    // Steps past the zero terminator, which is not part of the text.
		    off += 1;
		    filename = latin1();
		}
		state += 1;
	    case ATCOMMENT:
		if (Gzip.hasComment(flags))
		{
		    off = loadZ(buf, off, end);
		    if (end <= off) break;
		    off += 1;
		    comment = latin1();
		}
		state += 1;
	    case ATCRC:
		if (Gzip.hasHeaderCRC(flags))
		{
		    // A non-null crc means this is the first arrival at ATCRC. The bytes of this call up
		    // to the CRC field are added, then crc is dropped, so neither the field itself nor the
		    // update at the end of consume enters the value.
		    if (crc != null)
		    {
			crc.update(buf, init, off - init);
			crcval = (int) crc.getValue();
			crc = null;
		    }
		    off = loadN(2, buf, off, end);
		    if (pend < 2) break;
		    processCRC();
		}
		complete();
	    }
	    int n = off - init;
	    // Adds this call's bytes to the header CRC until the ATCRC step has captured it.
	    if (crc != null) crc.update(buf, init, n);
	    total += n;
	    return off;

	}

	protected void complete()
	{
	    state = ATEND;
	    crc = null;
	    buf = null;
	}

	protected void processFixed()
	    throws IOFormatException
	{
	    // The identification and method are checked before any other field is kept, so a non-gzip
	    // or non-deflate stream throws here.
	    ByteBuffer bb = Gzip.buffer(buf, 0, pend);

	    byte id1 = bb.get();
	    byte id2 = bb.get();
	    byte cm = bb.get();
	    if (id1 != Gzip.ID1 || id2 != Gzip.ID2)
		badID(id1, id2);
	    if (cm != Gzip.DEFLATE)
		badCompressionMethod(cm);
	    compressionMethod = cm & 0xFF;
	    flags = bb.get() & 0xFF;
	    // MTIME is seconds since the epoch, and 0 means unset, as toString shows.
	    lastModified = bb.getInt();
	    xflags = bb.get() & 0xFF;
	    os = bb.get() & 0xFF;

	    pend = 0;
	}

	protected void badID(byte id1, byte id2)
	    throws IOFormatException
	{
	    throw new IOFormatException("Unexpected identification; stream starts with " + hex(id1) + ":" + hex(id2) + ", but expecting " + hex(Gzip.ID1) + ":" + hex(Gzip.ID2));
	}

	protected void badCompressionMethod(byte cm)
	    throws IOFormatException
	{
	    throw new IOFormatException("Unexpected compression method " + cm + "; I only understand " + Gzip.DEFLATE + " (deflate)");
	}

	protected void processCRC()
	    throws IOFormatException
	{
	    // Only the low 16 bits of the computed CRC32 are compared; with checkHeaderCRC off the
	    // field is read but not checked.
	    int strcrc = Gzip.buffer(buf, 0, pend).getShort() & 0xFFFF;
	    if (checkHeaderCRC && strcrc != (crcval & 0xFFFF))
		badHeaderCRC(strcrc);

	    pend = 0;
	}

	protected void badHeaderCRC(int strcrc)
	    throws IOFormatException
	{
	    throw new IOFormatException("Stored header CRC " + hex(strcrc) + " and computed crc " + hex(crcval) + " differ on the 2 lower bytes");
	}

	protected String latin1()
	{
	    // Converts the pend collected bytes of a name or comment and resets pend for the next
	    // field.
	    String s = Charsets.ascii(this.buf, 0, pend);
	    pend = 0;
	    
	    return s;
	}

	protected void processXLength()
	{
	    int xlen = Gzip.buffer(buf, 0, pend).getShort() & 0xFFFF;
	    extra = new byte[xlen];
	    pend = 0;
	}

	protected int loadExtra(byte[] buf, int init, int end)
	{
	    int tocopy = Math.min(extra.length - pend, end - init);
	    System.arraycopy(buf, init, extra, pend, tocopy);
	    pend += tocopy;
	    
	    return init + tocopy;
	}

	protected int loadN(int n, byte[] buf, int init, int end)
	{
	    // buf starts at 10 bytes and only grows, so the 10- and 2-byte fields fit without growth.
	    ensure(true, n);
	    int tocopy = Math.min(n - pend, end - init);
	    System.arraycopy(buf, init, this.buf, pend, tocopy);
	    pend += tocopy;
	    
	    return init + tocopy;
	}

	/**
	 * Collects bytes until the zero terminator or end. Once buf cannot grow past maxHeaderText,
	 * the rest of the text up to the terminator is skipped with dropTextOverflow, so long names
	 * and comments are truncated; without it, the text is a format error. Returns the offset of
	 * the terminator, or end.
	 */
	protected int loadZ(byte[] buf, int init, int end)
	    throws IOFormatException
	{
	    int off = init;
	    while (off < end && buf[off] != 0 && ensure())
	    {
		off = copyZ(buf, off, end);
	    }
	    if (off < end && buf[off] != 0)
		off = dropTextOverflow? dropZ(buf, off, end): textOverflow();
	    
	    return off;
	}

	protected int textOverflow()
	    throws IOFormatException
	{
	    throw new IOFormatException("Header text is longer than " + maxHeaderText + " bytes");
	}

	protected int copyZ(byte[] buf, int init, int end)
	{
	    // Stops at the terminator, the end of input or the end of free space in buf, whichever
	    // comes first; loadZ then grows buf and calls again.
	    int limit = Math.min(end, init + (this.buf.length - pend));
	    int off = init;
	    while (off < limit && buf[off] != 0) this.buf[pend++] = buf[off++];
	    
	    return off;
	}
    
	protected int dropZ(byte[] buf, int init, int end)
	{
	    int off = init;
	    while (off < end && buf[off] != 0) off += 1;
	    
	    return off;
	}

	protected boolean ensure()
	{
	    // Grows only when buf is full, to 2 * pend capped at maxHeaderText. Example with the
	    // default cap: 10, 20, 40 and so on up to 2560, then 4096 rather than 5120.
	    return pend < buf.length || grow(false, 2 * pend);
	}

	protected boolean ensure(boolean full, int total)
	{
	    return total <= buf.length || grow(full, total);
	}

	protected boolean grow(boolean forceFull, int total)
	{
	    // Returns false once buf has reached the cap, which makes loadZ drop the rest or fail.
	    if (maxHeaderText <= buf.length) return false;
	    // total can exceed the cap, so the new size is clamped, and the pend bytes already
	    // collected are kept.
	    int newsize = Math.min(maxHeaderText, total);
	    byte[] newbuf = new byte[newsize];
	    System.arraycopy(buf, 0, newbuf, 0, pend);
	    buf = newbuf;
	    
	    return true;
	}

	public String toString()
	{
	    StringBuilder sb = new StringBuilder();
	    sb.append("GzipHeader[")
		.append("compression method: ").append(compressionMethod)
		.append(", last modified: ").append(lastModified == 0?
						    "?":
						    new Date(lastModified * 1000L))
		.append(", xflags: ").append(Integer.toString(xflags, 2))
		.append(", os: ").append(os)
		;
	    if (extra != null)
		sb.append(", extra: ").append(extra.length);
	    if (filename != null)
		sb.append(", filename: ").append(filename);
	    if (comment != null)
		sb.append(", comment: ").append(comment);
	    sb.append(']');

	    return sb.toString();
	}
    }

    /**
     * Collects the 8-byte trailer, which may span several calls. It holds a CRC32 of the data
     * followed by the data length modulo 2^32.
     */
    protected
    class Trailer
    {
	protected byte[] tail = null;
	protected int size = 0;

	public Trailer()
	{
	}

	protected void dispose()
	{
	    this.tail = null;
	}

	protected int consumed()
	{
	    return this.size;
	}

	protected boolean needsInput()
	{
	    return this.size < 8;
	}

	protected int consume(byte[] buf, int init, int end)
	    throws IOFormatException
	{
	    // The values are checked as soon as the eighth byte arrives, so a mismatch throws from
	    // that retrieve call.
	    int copied = fillTail(buf, init, end);
	    if (this.size == 8) check();

	    return init + copied;
	}

	protected int fillTail(byte[] buf, int init, int end)
	{
	    int toCopy = Math.min(8 - this.size, end - init);
	    if (tail == null) tail = new byte[8];
	    System.arraycopy(buf, init, this.tail, this.size, toCopy);
	    this.size += toCopy;

	    return toCopy;
	}

	protected void check()
	    throws IOFormatException
	{
	    // Both fields are little-endian; the CRC is compared only when checkDataCRC set it, and
	    // the size is always compared.
	    ByteBuffer bb = Gzip.buffer(tail, 0, tail.length);

	    if (GunzipTransform.this.crc != null)
		checkCRC(bb.getInt(0));

	    checkSize(bb.getInt(4));
	}

	protected void checkCRC(int stored)
	    throws IOFormatException
	{
	    int computed = (int) GunzipTransform.this.crc.getValue();
	    if (stored != computed)
		badCRC(stored, computed);
	}

	protected void checkSize(int stored)
	    throws IOFormatException
	{
	    long computed = GunzipTransform.this.totalOut();
	    // Compares the low 32 bits only. Example: 5,000,000,000 output bytes match a stored
	    // 705032704.
	    if (stored != (int)computed)
		badSize(stored, computed);
	}

	protected void badCRC(int stored, int computed)
	    throws IOFormatException
	{
	    throw new IOFormatException("Bad CRC: stored value" + hex(stored) + " differs from computed value" + hex(computed));
	}

	protected void badSize(int stored, long computed)
	    throws IOFormatException
	{
	    throw new IOFormatException("Bad size: stored size " + uint(stored) + " is not equals to computed size " + computed + " modulo 2^32 (" + uint(computed) + ")");
	}
    }

    protected static
    long uint(long n)
    {
	return n & 0xFFFFFFFFL;
    }

    protected static
    String hex(byte b)
    {
	return Integer.toString(b & 0xFF, 16);
    }

    protected static
    String hex(int n)
    {
	// Prints the value as unsigned hex, so hex(-1) gives "ffffffff" rather than "-1".
	return Long.toString(n & 0xFFFFFFFFL, 16);
    }

    public
    String toString()
    {
	return "GunzipTransform[state: " + state + ", buffer: " + init + ":" + end + ", check header crc: " + checkHeaderCRC + ", max header text: " + maxHeaderText + ", drop text overflow: " + dropTextOverflow + ", crc: " + crc + ", header: " + header + ", trailer: " + trailer + ", inflater: " + inflater + "]";
    }
}
