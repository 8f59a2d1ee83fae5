/*
 * Optional zlib filter: it recognizes a zlib header in read-ahead bytes and builds transform
 * streams that inflate on input and deflate at the configured level on output. The nested
 * recognizer passes recognized bytes back to the filter, so they are decompressed rather than
 * lost.
 */
package org.obberen.trans.comp;

import java.io.IOException;
import java.util.zip.Deflater;

import org.obberen.trans.IStream;
import org.obberen.trans.OStream;
import org.obberen.trans.filter.OptionalFilter;
import org.obberen.trans.filter.Recognition;
import org.obberen.trans.filter.Recognizer;

public class ZlibFilter
	extends CompConf.Bundle<ZlibFilter>
	implements OptionalFilter, ZlibConf {
	public static final byte ZLIB_DEFLATE = 8;
	
	public ZlibFilter() {
		super(Deflater.DEFAULT_COMPRESSION);
	}
	
	public ZlibFilter(ZlibFilter other) {
		super(other);
	}
	
	@Override
	public ZlibFilter clone() {
		return new ZlibFilter(this);
	}
	
	@Override
	protected ZlibFilter me() {
		return this;
	}
	
	@Override
	public String name() {
		return "zlib";
	}
	
	@Override
	public Recognizer recognizer() {
		return new ZlibRecognizer();
	}
	
	@Override
	public TransformIStream input(IStream in)
		throws IOException {
		final Transform trans = new InflaterTransform(true);
		return new TransformIStream(this, trans, in);
	}
	
	@Override
	public TransformIStream input(final byte[] bs, final int off, final int len,
		IStream in) throws IOException {
		// Bytes consumed while recognizing are injected first, so the inflater sees them before
		// anything read from in.
		return input(in).inject(bs, off, len);
	}
	
	@Override
	public TransformOStream output(OStream out) throws IOException {
		final Transform trans = new DeflaterTransform(true).level(level());
		return new TransformOStream(this, trans, out);
	}
	
	public class ZlibRecognizer implements Recognizer {
		public int maxNeeded() {
			return 9;
		}
		
		public Recognition accepts(byte[] bs, final int init, final int end) {
			// Two bytes are needed to judge; fewer give UNKNOWN, so more can be supplied.
			if(end - init < 2)
				return Recognition.UNKNOWN;
			final int cmf = bs[init] & 0xff;
			final int flg = bs[init+1] & 0xff;
			// Applies the zlib header rules: the CMF low nibble names deflate, the FDICT bit 0x20
			// is clear, and CMF*256+FLG is a multiple of 31. Example: 0x78 0x9C gives 30876, which
			// is 31*996, so it is accepted.
			final boolean good =
				(cmf & 0xf) == ZLIB_DEFLATE
				&& (flg & 0x20) == 0
				&& (cmf*256 + flg) % 31 == 0;
			return good ? Recognition.ACCEPTED : Recognition.DISCARDED;
		}
		
		public IStream input(byte[] bs, int off, int len, IStream in)
			throws IOException {
			return ZlibFilter.this.input(bs, off, len, in);
		}
	}
}
