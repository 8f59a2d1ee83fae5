/*
 * Produces a gzip stream by wrapping raw deflate output from a java.util.zip.Deflater between a
 * header and an eight-byte trailer. retrieve drives a four-stage state machine (header, body,
 * trailer, end), pulling bytes from the current Border until the caller's buffer fills or a stage
 * cannot progress. Header settings must be made before the fixed header block is written. The
 * optional data CRC is fed by setInput and read back by the trailer.
 */
package org.obberen.trans.comp;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Compression/Decompression using gzip.
 */
public class GzipTransform
	implements Transform {
	// #mark configuration
	public static final int COMPRESSION_DEFAULT = Deflater.DEFAULT_COMPRESSION;
	public static final int COMPRESSION_SMALLEST = Deflater.BEST_COMPRESSION;
	public static final int COMPRESSION_FASTEST = Deflater.BEST_SPEED;
	
	/**
	 * The true argument selects raw deflate with no zlib wrapper, since gzip supplies its own
	 * header and trailer.
	 */
	protected final Deflater deflater = new Deflater(COMPRESSION_DEFAULT, true);
	/**
	 * Running CRC32 of every byte passed to setInput; when null the trailer writes zero in its
	 * place.
	 */
	protected CRC32 crc = null;
	
	// #mark state
	protected static final int ATHEADER = 0;
	protected static final int ATBODY = 1;
	protected static final int ATTRAILER = 2;
	protected static final int ATEND = 3;
	
	/**
	 * Moves only forward through the four stage constants, one step each time a stage completes
	 * inside retrieve.
	 */
	protected int state = ATHEADER;
	protected boolean finishRequested = false;
	/**
	 * Bytes written by completed header and trailer stages; the stage still in progress is counted
	 * through border instead.
	 */
	protected int borderEmitted = 0;
	protected Header header;
	/**
	 * Header and border start as the same object, so totalOut sees partial header output through
	 * border.emitted() until the header completes and both references are cleared.
	 */
	protected Border border = header = new Header();
	
	public GzipTransform() {
	}
	
	/**
	 * Sets the compression level.<br/>
	 * Can be any value from {@link #COMPRESSION_SMALLEST} to
	 * {@link #COMPRESSION_FASTEST}.<br/>
	 * @param level the new compression level
	 * @return this, for conf call chaining
	 */
	public GzipTransform level(int level) {
		deflater.setLevel(level);
		return this;
	}
	
	public GzipTransform computeHeaderCRC(boolean enable) {
		checkHeaderNotEmitted(header);
		header.computeCRC(enable);
		return this;
	}
	
	public GzipTransform computeDataCRC(boolean enable) {
		// Replaces any running checksum with a fresh one, so enabling it after input has been set
		// leaves the earlier bytes out of the trailer CRC.
		crc = (enable ? new CRC32() : null);
		return this;
	}
	
	public GzipTransform lastModified(int seconds) {
		checkHeaderNotEmitted(header);
		header.lastModified(seconds);
		return this;
	}
	
	public GzipTransform extra(byte[] extra) {
		checkHeaderNotEmitted(header);
		header.extra(extra);
		return this;
	}
	
	public GzipTransform filename(String filename) {
		checkHeaderNotEmitted(header);
		header.filename(filename);
		return this;
	}
	
	public GzipTransform comment(String comment) {
		checkHeaderNotEmitted(header);
		header.comment(comment);
		return this;
	}
	
	// #mark Transform interface
	@Override
	public boolean needsInput() {
		// After finish() no more input is accepted, whatever the Deflater reports.
		return !finishRequested && deflater.needsInput();
	}
	
	@Override
	public void setInput(byte[] buf, int off, int len) {
		// The checksum covers exactly the bytes handed in, whether or not the Deflater has
		// compressed them yet.
		if(crc != null) {
			crc.update(buf, off, len);
		}
		deflater.setInput(buf, off, len);
	}
	
	@Override
	public void finish() {
		if(!finishRequested) {
			finishRequested = true;
			deflater.finish();
		}
	}
	
	@Override
	public int remaining() {
		return 0;
	}
	
	@Override
	public int retrieve(byte[] buf, int off, int len, boolean flushing) {
		int n = 0;
		while(true) {
			switch(state) {
			case ATHEADER: {
				// Header.read returns the count written, zero when the room left is too small for
				// its next piece, or -1 once the header is complete.
				int i = header.read(buf, off+n, len-n);
				if(i > 0) {
					n += i;
				} else if(i == 0) {
					return n;
				} else {
					// With the header complete, its size moves into borderEmitted and both
					// references are dropped, which also makes checkHeaderNotEmitted reject
					// further configuration.
					state++;
					borderEmitted += header.emitted();
					header = null;
					border = null;
				}
				break;
			}
			case ATBODY: {
				n += deflater.deflate(buf, off+n, len-n,
					DeflaterTransform.flushMode(flushing));
				// Stays in the body while the buffer is full or the Deflater still has work; only
				// a finished Deflater with room left moves on to a trailer created here.
				if(n == len || !deflater.finished()) {
					return n;
				}
				state++;
				border = new Trailer();
				break;
			}
			case ATTRAILER: {
				int i = border.read(buf, off+n, len-n);
				if(i > 0) {
					n += i;
				} else if(i == 0) {
					return n;
				} else {
					state++;
					borderEmitted += border.emitted();
					header = null;
					border = null;
				}
				break;
			}
			case ATEND:
				return n;
			}
		}
	}
	
	public boolean finished() {
		return (state == ATEND);
	}
	
	@Override
	public long totalIn() {
		return deflater.getBytesRead();
	}
	
	@Override
	public long totalOut() {
		// Example: after a 10-byte header, 100 compressed bytes and the trailer, this is 18 from
		// borderEmitted (border is null) plus 100, giving 118.
		return borderEmitted
			+ (border == null ? 0 : border.emitted())
			+ deflater.getBytesWritten();
	}
	
	@Override
	public void end() {
		header = null;
		deflater.end();
	}
	
	// #mark debugging
	@Override
	public String toString() {
		return "GzipTransform[state: "+state+", finish requested: "+finishRequested
			+", border emitted: "+borderEmitted
			+", header: "+header+", border: "+border
			+", deflater: "+deflater+"]";
	}
	
	// #mark utility methods
	protected static void checkHeaderNotEmitted(Header header) {
		// A null header means it already finished; any state past ATINIT means the fixed block,
		// whose flag byte reflects the configuration, has already gone out.
		if(header == null || header.state != Header.ATINIT) {
			headerEmitted();
		}
	}
	
	protected static void headerEmitted() {
		throw new IllegalStateException(
			"Cannot configure after emission of (part of) gzip header");
	}
	
	// #mark Border
	protected interface Border {
		/**
		 * read returns the bytes written, 0 when it needs more room, and -1 when complete; emitted
		 * counts bytes written so far.
		 */
		int emitted();
		int read(byte[] out, int off, int len);
	}
	
	// #mark Header class
	protected class Header implements Border {
		/**
		 * Header stages in emission order; read falls through them in sequence and stops at the
		 * first one that cannot fit.
		 */
		protected static final int ATINIT = 0;
		protected static final int ATEXTRALEN = 1;
		protected static final int ATEXTRA = 2;
		protected static final int ATNAME = 3;
		protected static final int ATCOMMENT = 4;
		protected static final int ATCRC = 5;
		protected static final int ATEND = 6;
		
		protected int state = ATINIT;
		/**
		 * Progress inside the current variable-length field, reset to zero as each field
		 * completes.
		 */
		protected int pos;
		protected int emitted = 0;
		protected CRC32 crc;
		/**
		 * -1 marks the header CRC16 as not yet computed; masked values range from 0 to 65535, so
		 * they never equal it.
		 */
		protected int crcval;
		protected int mtime;
		protected byte[] extra;
		protected byte[] filename;
		protected byte[] comment;
		
		public Header() {
			pos = 0;
			crc = null;
			crcval = -1;
			mtime = 0;
			extra = null;
			filename = null;
			comment = null;
		}
		
		public void computeCRC(boolean enable) {
			crc = (enable ? new CRC32() : null);
		}
		public void lastModified(int seconds) {
			checkHeaderNotEmitted(this);
			mtime = seconds;
		}
		public void extra(byte[] extra) {
			checkHeaderNotEmitted(this);
			this.extra = extra;
		}
		public void filename(String filename) {
			checkHeaderNotEmitted(this);
			this.filename = zlatin1(filename);
		}
		public void comment(String comment) {
			checkHeaderNotEmitted(this);
			this.comment = zlatin1(comment);
		}
		
		public int emitted() {
			return emitted;
		}
		
		public int read(byte[] buf, int off, int len) {
			if(ATEND <= state) {
				return -1;
			}
			ByteBuffer bb = Gzip.buffer(buf, off, len);
			switch(state) {
			case ATINIT:
				// The ten fixed bytes are written all at once or not at all, so the state stays
				// ATINIT until the whole block fits.
				if(!emitFixed(bb))
					break;
				state++;
				//$FALL-THROUGH$
			case ATEXTRALEN:
				if(extra != null && !emitShort(bb, extra.length))
					break;
				state++;
				//$FALL-THROUGH$
			case ATEXTRA:
				if(extra != null && !emitBytes(bb, extra))
					break;
				pos = 0;
				state++;
				//$FALL-THROUGH$
			case ATNAME:
				if(filename != null && !emitBytes(bb, filename))
					break;
				pos = 0;
				state++;
				//$FALL-THROUGH$
			case ATCOMMENT:
				if(comment != null && !emitBytes(bb, comment))
					break;
				pos = 0;
				state++;
				//$FALL-THROUGH$
			case ATCRC:
				if(crc != null) {
					if(crcval == -1) {
						// Earlier calls already fed their bytes to the CRC; this adds the ones
						// written during this call, then keeps the low 16 bits as the header
						// check.
						crc.update(buf, off, bb.position()-off);
						crcval = (int) crc.getValue() & 0xffff;
					}
					if(!emitShort(bb, crcval))
						break;
				}
				state++;
			}
			final int n = bb.position()-off;
			// Skipped once crcval is set, because those bytes were already added and the CRC field
			// itself must stay out of the sum.
			if(crc != null && crcval == -1) {
				crc.update(buf, off, n);
			}
			emitted += n;
			return n;
		}
		protected boolean emitFixed(ByteBuffer bb) {
			if(bb.remaining() < 10)
				return false;
			int flags = 0;
			if(crc != null) 
				flags |= Gzip.FHCRC;
			if(extra != null) 
				flags |= Gzip.FEXTRA;
			if(filename != null) 
				flags |= Gzip.FNAME;
			if(comment != null) 
				flags |= Gzip.FCOMMENT;
			// Magic, method (deflate), flags, mtime, XFL 0, OS 0xff (unknown).
			bb.put(Gzip.ID1)
				.put(Gzip.ID2)
				.put(Gzip.DEFLATE)
				.put((byte) flags)
				.putInt(mtime)
				.put((byte) 0)
				.put((byte) 0xff);
			return true;
		}
		protected boolean emitShort(ByteBuffer bb, int v) {
			if(bb.remaining() < 2)
				return false;
			bb.putShort((short) v);
			return true;
		}
		protected boolean emitBytes(ByteBuffer bb, byte[] bs) {
			// Example: a 5-byte name with 3 bytes of room copies 3, leaves pos at 3 and returns
			// false; the next call copies the last 2.
			final int toCopy = Math.min(bb.remaining(), bs.length-pos);
			bb.put(bs, pos, toCopy);
			pos += toCopy;
			return (bs.length <= pos);
		}
	}
	
	// #mark Trailer class
	protected class Trailer implements Border {
		protected boolean emitted = false;
		
		public int emitted() {
			return emitted ? 8 : 0;
		}
		
		public int read(byte[] buf, int off, int len) {
			if(emitted)
				return -1;
			// The trailer is written whole: with fewer than 8 bytes of room it returns 0 and
			// waits.
			if(len < 8)
				return 0;
			Gzip.buffer(buf, off, len)
				.putInt((crc==null) ? 0 : (int) crc.getValue())
				.putInt((int) totalIn());
			emitted = true;
			return 8;
		}
	}
	
	// #mark conversion utils
	protected static byte[] zlatin1(final String str) {
		if(str == null)
			return null;
		// Each char is narrowed to its low 8 bits and a zero terminator is appended; output stops
		// at the first zero byte. Example: "ab" gives a, b, 0, while "a\0b" breaks at index 1 and
		// is trimmed to a, 0.
		final int l = str.length();
		final byte[] bs = new byte[l+1];
		int i = 0;
		while(i < l) {
			if((bs[i] = (byte) str.charAt(i)) == 0) {
				break;
			}
			i++;
		}
		return (i == l) ? bs : Arrays.copyOf(bs, i+1);
	}
}
