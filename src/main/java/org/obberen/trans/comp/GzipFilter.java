/*
 * Provides a gzip filter configured by a compression level. input wraps a stream in a
 * GunzipTransform that checks both header and data CRCs. output wraps one in a GzipTransform at
 * the configured level with both CRC options on. GzipRecognizer inspects a stream's first bytes to
 * decide whether this filter applies.
 */
package org.obberen.trans.comp;

import java.io.IOException;
import java.util.zip.Deflater;

import org.obberen.trans.IStream;
import org.obberen.trans.OStream;
import org.obberen.trans.filter.OptionalFilter;
import org.obberen.trans.filter.Recognition;
import org.obberen.trans.filter.Recognizer;

public
class GzipFilter
    extends CompConf.Bundle<GzipFilter>
    implements OptionalFilter
{
    public GzipFilter()
    {
	super(Deflater.DEFAULT_COMPRESSION);
    }

    public GzipFilter(GzipFilter other)
    {
	// The level is copied from other through CompConf.Bundle, so clone keeps the configured level.
	super(other);
    }

    public GzipFilter clone()
    {
	return new GzipFilter(this);
    }

    protected GzipFilter me()
    {
	return this;
    }

    public String name()
    {
	return "gzip";
    }

    public Recognizer recognizer()
    {
	return new GzipRecognizer();
    }

    public TransformIStream input(IStream base)
	throws IOException
    {
	// Both the header CRC and the trailer's CRC of the data are compared.
	Transform trans = new GunzipTransform()
	    .checkHeaderCRC(true)
	    .checkDataCRC(true);
	return new TransformIStream(this, trans, base);
    }

    public TransformIStream input
	(byte[] buf, int off, int len, IStream base)
	throws IOException
    {
	// The bytes already read from base, buf[off, off+len), are passed to inject on the new stream.
	return this.input(base).inject(buf, off, len);
    }

    public TransformOStream output(OStream base)
	throws IOException
    {
	Transform trans = new GzipTransform()
	    .level(level())
	    .computeHeaderCRC(true)
	    .computeDataCRC(true);
	return new TransformOStream(this, trans, base);
    }

    public
    class GzipRecognizer implements Recognizer
    {
	public int maxNeeded()
	{
	    return 9;
	}

	public Recognition accepts(byte[] buf, int init, int end)
	{
	    int l = end - init;
	    // Each test answers UNKNOWN while too few bytes are present and DISCARDED at the first
	    // mismatch. ACCEPTED requires the magic bytes, method 8 and flags with no reserved bits.
	    if (l < 1) return Recognition.UNKNOWN;
	    if (buf[init] != Gzip.ID1) return Recognition.DISCARDED;
	    if (l < 2) return Recognition.UNKNOWN;
	    if (buf[init+1] != Gzip.ID2) return Recognition.DISCARDED;
	    if (l < 3) return Recognition.UNKNOWN;
	    if (buf[init+2] != Gzip.DEFLATE) return Recognition.DISCARDED;
	    if (l < 4) return Recognition.UNKNOWN;
	    // 0xE0 selects the top three FLG bits, which gzip reserves and requires to be zero.
	    if ((buf[init+3] & 0xE0) != 0) return Recognition.DISCARDED;
	    return Recognition.ACCEPTED;
	}

	public IStream input
	    (byte[] buf, int off, int len, IStream base)
	    throws IOException
	{
	    return GzipFilter.this.input(buf, off, len, base);
	}
    }
}
