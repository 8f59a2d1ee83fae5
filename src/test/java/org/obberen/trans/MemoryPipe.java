/*
 * Serves as both ends of an in-memory byte pipe for tests. Writes append to one growing buffer and
 * reads take from it in order. step limits every call and room limits the total written, to
 * imitate slow or full streams. writeAll and readAll drive a stream to completion and turn a stall
 * into an IOException, so tests cannot hang.
 */
package org.obberen.trans;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Test helper, the library caller's part: what is written is read back, at most step bytes a
 * call; it takes room bytes in all, then 0; it reads -1 once ended and drained.
 */
public class MemoryPipe implements IStream, OStream {
	public int step = Integer.MAX_VALUE;
	public long room = Long.MAX_VALUE;
	protected byte[] buf = new byte[64];
	protected int next, len;
	/**
	 * Set by end() or by the byte-array constructor; reads give -1 only after it is set and every
	 * byte is read.
	 */
	protected boolean ended;
	
	public MemoryPipe() {
	}
	
	public MemoryPipe(byte[] bs) {
		// step and room still hold their defaults here, so all of bs is taken.
		write(bs, 0, bs.length);
		ended = true;
	}
	
	public MemoryPipe end() {
		ended = true;
		return this;
	}
	
	public byte[] written() {
		return Arrays.copyOf(buf, len);
	}
	
	@Override
	public int available() {
		return (next < len) ? len-next : (ended ? -1 : 0);
	}
	
	@Override
	public int read(byte[] bs, int off, int n) {
		final int a = available();
		if(a <= 0)
			return a;
		final int toRead = Math.min(step, Math.min(n, a));
		System.arraycopy(buf, next, bs, off, toRead);
		next += toRead;
		return toRead;
	}
	
	@Override
	public int read(ByteBuffer bs) {
		final byte[] tmp = new byte[bs.remaining()];
		final int n = read(tmp, 0, tmp.length);
		if(n > 0)
			bs.put(tmp, 0, n);
		return n;
	}
	
	@Override
	public int write(byte[] bs, int off, int n) {
		// With step 3 and room 5, a 10-byte write takes 3, the next takes 2, and later ones take
		// 0.
		final int toWrite = (int) Math.min(room, Math.min(step, n));
		if(buf.length < len+toWrite)
			buf = Arrays.copyOf(buf, Math.max(len+toWrite, 2*buf.length));
		System.arraycopy(bs, off, buf, len, toWrite);
		len += toWrite;
		room -= toWrite;
		return toWrite;
	}
	
	@Override
	public int write(ByteBuffer bs) {
		final byte[] tmp = new byte[bs.remaining()];
		// Reads through a duplicate so that the position moves only by the bytes actually taken.
		bs.duplicate().get(tmp);
		final int n = write(tmp, 0, tmp.length);
		bs.position(bs.position()+n);
		return n;
	}
	
	@Override
	public int flush() {
		return 0;
	}
	
	public static Transport<MemoryPipe> transport(IStream in, OStream out) {
		return new Transport<MemoryPipe>() {
			public IStream input() {
				return in;
			}
			public OStream output() {
				return out;
			}
		};
	}
	
	/**
	 * Writes all of bs and flushes; fails when out stops taking.
	 */
	public static void writeAll(OStream out, byte[] bs) throws IOException {
		int off = 0, idle = 0;
		// Keeps calling flush after the last byte until nothing is pending; more than 1000 rounds
		// in a row that write nothing, flush rounds included, fail.
		while(off < bs.length || out.flush() > 0) {
			final int w = (off < bs.length) ? out.write(bs, off, bs.length-off) : 0;
			off += w;
			if(w > 0)
				idle = 0;
			else if(++idle > 1000)
				throw new IOException("Stuck after "+off+" bytes");
		}
	}
	
	/**
	 * Reads until the end, or until max bytes came; fails when in gives nothing long enough.
	 */
	public static byte[] readAll(IStream in, int max) throws IOException {
		final byte[] bs = new byte[max];
		int n = 0, idle = 0;
		while(n < max) {
			// Stops at -1 or at max bytes; more than 1000 reads of 0 in a row fail, so a stream
			// that never ends or never decides becomes an error.
			final int r = in.read(bs, n, max-n);
			if(r < 0)
				break;
			n += r;
			if(r > 0)
				idle = 0;
			else if(++idle > 1000)
				throw new IOException("Stuck after "+n+" bytes");
		}
		return Arrays.copyOf(bs, n);
	}
}
