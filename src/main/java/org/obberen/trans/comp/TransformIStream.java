package org.obberen.trans.comp;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.obberen.trans.IStream;

/**
 * In-stream for {@link Transform}-based decompression streams.
 */
public class TransformIStream implements IStream {
	protected final IStream base;
	protected final Transform trans;
	protected final byte[] inbuf;
	protected final byte[] outbuf;
	protected boolean ended;
	/**
	 * innext counts bytes waiting in inbuf for the transform. outnext and outlen delimit decoded
	 * bytes not yet read.
	 */
	protected int innext, outnext, outlen;
	
	public TransformIStream(CompConf conf, Transform trans, IStream base) {
		this.base = base;
		this.trans = trans;
		inbuf = new byte[conf.compressedBufferSize()];
		outbuf = new byte[conf.decompressedBufferSize()];
		outlen = outnext = innext = 0;
	}
	
	/**
	 * Allows to inject some bytes into decompression chain.<br/>
	 * It is generally obtained through reading some bytes that were later
	 * determined to belong to following stream.
	 * @param bs injected bytes
	 * @param off offset from where to take the bytes
	 * @param len number of bytes to inject
	 * @return this, for call chaining
	 * @throws IOException if injected bytes do not fit in the input buffer
	 */
	public TransformIStream inject(byte[] bs, int off, int len)
		throws IOException {
		// Injected bytes are appended after any pending input and reach the transform before
		// anything is read from base.
		if(inbuf.length-innext < len) {
			throw new IOException("Read ahead overflowed input buffer");
		}
		System.arraycopy(bs, off, inbuf, innext, len);
		innext += len;
		return this;
	}
	
	// #mark IStream interface
	@Override
	public int available() throws IOException {
		decompress();
		// -1 reports end of stream once all decoded data has been read.
		return (outlen > 0) ? outlen : (ended ? -1 : base.available());
	}
	
	@Override
	public int read(byte[] bs, int off, int len) throws IOException {
		decompress();
		final int toRead = Math.min(len, outlen);
		if(toRead > 0) {
			System.arraycopy(outbuf, outnext, bs, off, toRead);
		}
		return readDone(toRead);
	}
	
	@Override
	public int read(ByteBuffer bs) throws IOException {
		decompress();
		final int toRead = Math.min(bs.remaining(), outlen);
		if(toRead > 0) {
			bs.put(outbuf, outnext, toRead);
		}
		return readDone(toRead);
	}
	
	protected int readDone(final int n) {
		if(n > 0) {
			outnext += n;
			outlen -= n;
			return n;
		}
		// 0 means no data yet. -1 comes only after the end was seen and outbuf was drained.
		return ended ? -1 : 0;
	}
	
	protected void decompress() throws IOException {
		while(retrieveRound()) {
		}
	}
	
	protected boolean retrieveRound() throws IOException {
		// Refills only when every decoded byte was read, so unread data in outbuf is never
		// overwritten.
		if((outlen > 0) || ended)
			return false;
		if(trans.finished()) {
			ended = true;
			return false;
		}
		if(!feedInput())
			return false;
		outnext = 0;
		outlen = trans.retrieve(outbuf, 0, outbuf.length, false);
		return true;
	}
	
	protected boolean feedInput() throws IOException {
		// A retrieve that filled outbuf may have left output in the transform, even with no input.
		if(!trans.needsInput() || outnext == outbuf.length)
			return true;
		if(innext == 0) {
			// Reads base only when it reports data available, so decompression never blocks here.
			if(base.available() == 0)
				return false;
			int n = base.read(inbuf, 0, inbuf.length);
			if(n <= 0) {
				if(n < 0) {
					ended = true;
				}
				return false;
			}
			innext = n;
		}
		trans.setInput(inbuf, 0, innext);
		// inbuf is refilled only after the transform asks for input again.
		innext = 0;
		return true;
	}
	
	// #mark Object interface
	@Override
	public String toString() {
		return "TransformIStream["+trans+", "+base+"]";
	}
}
