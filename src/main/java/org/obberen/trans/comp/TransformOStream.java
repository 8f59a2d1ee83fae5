/*
 * Compresses written bytes by staging them in inbuf, passing them to a Transform, and writing its
 * output from outbuf to the base stream. If the base stream cannot take pending output, write
 * accepts nothing and returns zero. flush first requests a transform flush, then flushes the base
 * stream once all of that output has gone through.
 */
package org.obberen.trans.comp;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.obberen.trans.OStream;

public class TransformOStream implements OStream {
	/**
	 * FLUSH_ALL flushes the transform; it drops to FLUSH_BASE when a retrieve leaves outbuf short
	 * of full, showing the transform is drained, and the base flush then clears it.
	 */
	protected static final int FLUSH_NONE = 0;
	protected static final int FLUSH_BASE = 1;
	protected static final int FLUSH_ALL = 2;
	
	protected final OStream base;
	protected final Transform trans;
	protected int flushPending;
	protected final byte[] inbuf;
	/**
	 * Count of staged bytes, or -1 after they have been handed to the transform, so copy refuses
	 * new bytes until the transform asks for input again.
	 */
	protected int innext;
	protected final byte[] outbuf;
	protected int outnext, outlen;
	
	public TransformOStream(CompConf conf, Transform trans, OStream base) {
		this.base = base;
		this.trans = trans;
		flushPending = FLUSH_NONE;
		inbuf = new byte[conf.decompressedBufferSize()];
		outbuf = new byte[conf.compressedBufferSize()];
		outlen = outnext = innext = 0;
	}
	
	@Override
	public int write(byte[] bs, int off, int len) throws IOException {
		int w = 0;
		if(compress()) {
			w = copy(bs, off, len);
			compress();
		}
		return w;
	}
	
	@Override
	public int write(ByteBuffer bs) throws IOException {
		int w = 0;
		if(compress()) {
			w = copy(bs);
			compress();
		}
		return w;
	}
	
	@Override
	public int flush() throws IOException {
		flushPending = FLUSH_ALL;
		compress();
		// Reports what is still waiting: unsent compressed bytes if any, otherwise the staged
		// input count, which may be -1.
		return (outlen > 0) ? outlen : innext;
	}
	
	protected int copy(byte[] bs, int off, int len) {
		if(innext < 0)
			return 0;
		final int toCopy = Math.min(len, inbuf.length-innext);
		if(toCopy > 0) {
			System.arraycopy(bs, off, inbuf, innext, toCopy);
			innext += toCopy;
		}
		return toCopy;
	}
	
	protected int copy(ByteBuffer bs) {
		if(innext < 0)
			return 0;
		final int toCopy = Math.min(bs.remaining(), inbuf.length-innext);
		if(toCopy > 0) {
			bs.get(inbuf, innext, toCopy);
			innext += toCopy;
		}
		return toCopy;
	}
	
	protected boolean compress() throws IOException {
		boolean done = compressLoop();
		if(done && (flushPending == FLUSH_BASE)) {
			flushPending = FLUSH_NONE;
			base.flush();
		}
		return done;
	}
	
	protected boolean compressLoop() throws IOException {
		while(true) {
			// Output already produced must reach the base stream before more is retrieved, because
			// retrieve overwrites outbuf from index zero.
			if(!sendOut())
				return false;
			if(!compressStep())
				return true;
		}
	}
	
	protected boolean sendOut() throws IOException {
		while(outlen > 0) {
			final int w = base.write(outbuf, outnext, outlen);
			if(w <= 0)
				break;
			outnext += w;
			outlen -= w;
		}
		return (outlen == 0);
	}
	
	protected boolean compressStep() throws IOException {
		if(trans.needsInput()) {
			if(innext <= 0) {
				innext = 0;
				// With nothing staged, the transform is only run when a flush is pending, so it
				// can emit its buffered data.
				if(flushPending != FLUSH_ALL) {
					return false;
				}
			}
			trans.setInput(inbuf, 0, innext);
			if(innext > 0) {
				innext = -1;
			}
		}
		outnext = 0;
		outlen = trans.retrieve(outbuf, 0, outbuf.length, flushMode());
		if(outlen < outbuf.length) {
			reduceFlush();
		}
		return (outlen > 0);
	}
	
	protected boolean flushMode() {
		return (flushPending == FLUSH_ALL);
	}
	
	protected void reduceFlush() {
		if(flushPending == FLUSH_ALL) {
			flushPending = FLUSH_BASE;
		}
	}
	
	public String toString() {
		return "TransformOStream["+trans+", "+base+"]";
	}
}
