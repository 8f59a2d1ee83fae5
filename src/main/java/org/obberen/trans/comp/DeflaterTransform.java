/*
 * Wraps a java.util.zip.Deflater as a Transform. Callers feed input with setInput while needsInput
 * is true and call finish at the end of the data. They pull compressed output with retrieve until
 * finished, then call end to release the deflater. The level can be changed through level, which
 * calls setLevel on the wrapped deflater.
 */
package org.obberen.trans.comp;

import java.util.zip.Deflater;

public
class DeflaterTransform implements Transform
{
    public static final int COMPRESSION_DEFAULT = Deflater.DEFAULT_COMPRESSION;
    public static final int COMPRESSION_SMALLEST = Deflater.BEST_COMPRESSION;
    public static final int COMPRESSION_FASTEST = Deflater.BEST_SPEED;

    // Shared object

    protected final Deflater deflater;

    // Construction

    public DeflaterTransform(Deflater deflater)
    {
	this.deflater = deflater;
    }

    public DeflaterTransform(boolean wantHeader)
    {
	// wantHeader is passed inverted as the nowrap flag, so true gives zlib-wrapped output and
	// false gives raw deflate data.
	this(new Deflater(COMPRESSION_DEFAULT, !wantHeader));
    }

    public DeflaterTransform level(int compLevel)
    {
	deflater.setLevel(compLevel);
	
	return this;
    }

    // Accessors

    public boolean needsInput()
    {
	return deflater.needsInput();
    }

    public void setInput(byte[] buf, int init, int len)
    {
	deflater.setInput(buf, init, len);
    }

    public void finish()
    {
	deflater.finish();
    }

    public int remaining()
    {
	return 0;		// Deflater.getRemaining() is never > 0?
    }

    // Processing

    public int retrieve(byte[] buf, int init, int len, boolean flushing)
    {
	return deflater.deflate(buf, init, len, flushMode(flushing));
    }

    public static
    int flushMode(boolean flushing)
    {
	// SYNC_FLUSH makes the deflater emit all pending output, so a reader can decode everything
	// written so far.
	return flushing ? Deflater.SYNC_FLUSH : Deflater.NO_FLUSH;
    }

    public boolean finished()
    {
	return deflater.finished();
    }
	
    public long totalIn()
    {
	return deflater.getBytesRead();
    }

    public long totalOut()
    {
	return deflater.getBytesWritten();
    }

    public void end()
    {
	deflater.end();
    }

    // Display

    public String toString()
    {
	return "DeflaterTransform[" + deflater + "]";
    }
}
