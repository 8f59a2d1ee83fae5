/*
 * Repeats channel reads and writes until the buffers are drained or a call moves no bytes, and
 * returns the count actually moved, so callers such as FileQueue compare it with what they asked
 * for.
 */
package org.obberen.util.diskqueue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.WritableByteChannel;

public class Fully {
	public static int write(WritableByteChannel out, ByteBuffer bb)
		throws IOException {
		int req = bb.remaining();
		while (0 < bb.remaining() && 0 < out.write(bb));
		return req - bb.remaining();
	}
	
	public static int read(ReadableByteChannel in, ByteBuffer bb)
		throws IOException {
		int req = bb.remaining();
		while (0 < bb.remaining() && 0 < in.read(bb));
		return req - bb.remaining();
	}
	
	public static long write(GatheringByteChannel out, ByteBuffer[] bbs)
		throws IOException {
		return write(out, bbs, 0, bbs.length);
	}
	
	public static long read(ScatteringByteChannel in, ByteBuffer[] bbs)
		throws IOException {
		return read(in, bbs, 0, bbs.length);
	}
	
	public static long write(GatheringByteChannel out,
		ByteBuffer[] bbs, int off, int len) throws IOException {
		long total = 0;
		int init = off, end = off + len;
		// Each pass starts at the first buffer with bytes left; a result of 0 or -1 stops early,
		// so a read asking for 22 bytes that hits end of file after 10 returns 10.
		for (init = nonEmpty(bbs, init, end);
			init < end; init = nonEmpty(bbs, init, end)) {
			long w = out.write(bbs, init, end - init);
			if (w <= 0) break;
			total += w;
		}
		return total;
	}
	
	public static long read(ScatteringByteChannel in,
		ByteBuffer[] bbs, int off, int len) throws IOException {
		long total = 0;
		int init = off, end = off + len;
		for (init = nonEmpty(bbs, init, end);
			init < end; init = nonEmpty(bbs, init, end)) {
			long r = in.read(bbs, init, end - init);
			if (r <= 0) break;
			total += r;
		}
		return total;
	}
	
	/**
	 * Returns end when every buffer in the range is drained.
	 */
	public static int nonEmpty(ByteBuffer[] bbs, int init, int end) {
		int i;
		for (i = init; i < end; ++i)
			if (bbs[i].hasRemaining()) break;
		return i;
	}
}
