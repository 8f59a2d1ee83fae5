package org.obberen.trans.comp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.obberen.trans.IStream;

/**
 * In-stream for <code>zlib</code> decompression streams.
 */
public class ZlibIStream implements IStream {
	protected final IStream base;
	protected final Inflater infla;
	protected final byte[] inbuf; // input buffer (compressed)
	protected final byte[] outbuf; // output buffer (decompressed)
	protected boolean ended;
	/**
	 * innext counts compressed bytes waiting in inbuf. outnext and outlen delimit decompressed
	 * bytes not yet read from outbuf.
	 */
	protected int innext, outnext, outlen;
	
	/**
	 * Constructor.
	 * @param conf compression configuration
	 * @param wrap whether zlib headers and trailers should be used
	 * @param base the underlying in-stream to decorate
	 */
	public ZlibIStream(ZlibConf conf, boolean wrap, IStream base) {
		this.base = base;
		// Inflater takes nowrap, hence the negation: wrap true expects a zlib header and trailer.
		infla = new Inflater(!wrap);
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
	public ZlibIStream inject(byte[] bs, int off, int len)
		throws IOException {
		// Injected bytes are appended after pending input and reach the Inflater before anything
		// read from base.
		if(inbuf.length-innext < len) {
			throw new IOException("Read ahead overflowed input buffer");
		}
		System.arraycopy(bs, off, inbuf, innext, len);
		innext += len;
		return this;
	}
	
	// #mark IStream interface
	public int available() throws IOException {
		decompress();
		// -1 reports end of stream once all decompressed bytes were read.
		return (outlen > 0) ? outlen : (ended ? -1 : base.available());
	}
	
	public int read(byte[] bs, int off, int len) throws IOException {
		decompress();
		final int toRead = Math.min(len, outlen);
		if(toRead > 0) {
			System.arraycopy(outbuf, outnext, bs, off, toRead);
		}
		return readDone(toRead);
	}
	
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
		// 0 means nothing yet, not end. -1 comes only after the end was seen and outbuf was
		// drained.
		return ended ? -1 : 0;
	}
	
	/**
	 * Loops till input data is decompressed into the <code>outbuf</code>.
	 * <p>
	 * Algorithm is :<br/>
	 * <pre>
	 * >
	 * | ON DECOMPRESS
	 * |
	 * |   IF Inflater had already decompressed everything,
	 * |   or all input data has already been supplied to it
	 * |   and processed BUT there was no room for output
	 * |   decompressed data, THEN RETURN
	 * |
	 * |   // otherwise
	 * |
	 * |   IF there is input data sitting in input buffer,
	 * |   AND Inflater needs input data, THEN
	 * |     PUSH input buffer in the Inflater
	 * |   ELSE IF Inflater needs input data,
	 * |     READ available input data from underlying stream
	 * |     IF there is no input data available
	 * |     AND Inflater has no compressed bytes pending
	 * |       THEN RETURN
	 * |   
	 * |   // Input buffer has been feeded, or all
	 * |   // available input buffer has been feeded
	 * |
	 * |   PULL decompressed bytes in output buffer
	 * |   IF we got decompressed bytes
	 * |   THEN RETURN
	 * |
	 * >
	 * </pre>
	 */
	protected void decompress() throws IOException {
		while(inflateRound()) {
		}
	}
	
	protected boolean inflateRound() throws IOException {
		// Never refills while decompressed bytes remain, so unread data in outbuf is never
		// overwritten.
		if((outlen > 0) || ended)
			return false;
		if(infla.finished()) {
			ended = true;
			return false;
		}
		if(!feedInput())
			return false;
		outnext = 0;
		outlen = inflate();
		return true;
	}
	
	protected boolean feedInput() throws IOException {
		// An inflate that filled outbuf may have left output in the Inflater, even with no input.
		if(!infla.needsInput() || outnext == outbuf.length)
			return true;
		if(innext == 0) {
			// Reads base only when it reports data, so this call never blocks on it.
			if(base.available() == 0)
				return false;
			int n = base.read(inbuf, 0, inbuf.length);
			if(n <= 0) {
				// A negative count is the end of base. Zero only means there is nothing yet.
				if(n < 0) {
					ended = true;
				}
				return false;
			}
			innext = n;
		}
		infla.setInput(inbuf, 0, innext);
		// inbuf is refilled only after the Inflater needs input again, that is, after it consumed
		// this input.
		innext = 0;
		return true;
	}
	
	protected int inflate() throws IOException {
		try {
			return infla.inflate(outbuf);
		} catch(DataFormatException e) {
			// Corrupt data becomes an IOException that keeps the original cause.
			return illegalDeflateFormat(e);
		}
	}
	
	protected int illegalDeflateFormat(DataFormatException e)
		throws IOException {
		throw new IOException(
			"Illegal deflate format: "+e.getMessage(), e);
	}
}
