/*
 * Tests the zlib filter and ZlibIStream against the JDK's Deflater and Inflater. Split writes must
 * form one stream, and input must read back both whole and with its first bytes injected. Corrupt
 * data must fail, paused input must yield all that can be decoded so far, and the recognizer must
 * decide from two bytes.
 */
package org.obberen.trans.comp;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.junit.Test;
import org.obberen.trans.MemoryPipe;
import org.obberen.trans.filter.Recognition;
import org.obberen.trans.filter.Recognizer;

public class ZlibFilterTest {
	static byte[] data() {
		final byte[] bs = new byte[20000];
		// A fixed seed and four letters make the data repeatable and compressible.
		final Random rnd = new Random(1);
		for(int i = 0; i < bs.length; i++)
			bs[i] = (byte) ('a' + rnd.nextInt(4));
		return bs;
	}
	
	static byte[] zlib(byte[] bs) {
		final Deflater d = new Deflater();
		d.setInput(bs);
		d.finish();
		// One deflate call; the output is assumed to fit in the input size plus 64 bytes.
		final byte[] out = new byte[bs.length + 64];
		final int n = d.deflate(out);
		d.end();
		return Arrays.copyOf(out, n);
	}
	
	@Test
	public void outputInflatesToAllWritten() throws Exception {
		final byte[] bs = data();
		final MemoryPipe base = new MemoryPipe();
		base.step = 3;
		final TransformOStream out = new ZlibFilter().output(base);
		MemoryPipe.writeAll(out, Arrays.copyOf(bs, 7000));
		// The second writeAll continues the same stream, so one inflate must give back all 20000
		// bytes.
		MemoryPipe.writeAll(out, Arrays.copyOfRange(bs, 7000, bs.length));
		final Inflater inf = new Inflater();
		inf.setInput(base.written());
		final byte[] back = new byte[bs.length];
		assertEquals(bs.length, inf.inflate(back));
		assertArrayEquals(bs, back);
	}
	
	@Test
	public void inputReadsBackWithInjectedStart() throws Exception {
		final byte[] bs = data();
		final byte[] z = zlib(bs);
		final MemoryPipe base = new MemoryPipe(z);
		base.step = 5;
		assertArrayEquals(bs, MemoryPipe.readAll(new ZlibFilter().input(base), bs.length+1));
		// The first four bytes are passed as already read, and the pipe starts right after them.
		final MemoryPipe rest = new MemoryPipe(Arrays.copyOfRange(z, 4, z.length));
		assertArrayEquals(bs, MemoryPipe.readAll(
			new ZlibFilter().input(z, 0, 4, rest), bs.length+1));
	}
	
	@Test(expected = IOException.class)
	public void corruptInputFails() throws Exception {
		final byte[] z = zlib(data());
		// Scrambling bytes 10 through 29 must make reading throw an IOException.
		for(int i = 10; i < 30; i++)
			z[i] ^= 0x55;
		MemoryPipe.readAll(new ZlibFilter().input(new MemoryPipe(z)), 30000);
	}
	
	@Test
	public void zlibIStreamReadsBack() throws Exception {
		final byte[] bs = data();
		final MemoryPipe base = new MemoryPipe(zlib(bs));
		base.step = 5;
		assertArrayEquals(bs, MemoryPipe.readAll(
			new ZlibIStream(new ZlibFilter(), true, base), bs.length+1));
	}
	
	@Test
	public void pausedInputGivesAllThatArrived() throws Exception {
		final byte[] z = zlib(new byte[1000]);
		final ZlibFilter conf = new ZlibFilter().decompressedBufferSize(16);
		// For each prefix length p from 2, the reference Inflater gives want, what p bytes can
		// decode to; the pipes are never ended, so anything short of want makes readAll idle out
		// with an IOException.
		for(int p = 2; p < z.length; p++) {
			final Inflater ref = new Inflater();
			ref.setInput(z, 0, p);
			final int want = ref.inflate(new byte[1000]);
			final MemoryPipe a = new MemoryPipe(), b = new MemoryPipe();
			a.write(z, 0, p);
			b.write(z, 0, p);
			// A small outbuf fills in the middle of a match, after all the input was taken.
			assertEquals(want, MemoryPipe.readAll(conf.input(a), want).length);
			assertEquals(want, MemoryPipe.readAll(new ZlibIStream(conf, true, b), want).length);
		}
	}
	
	@Test
	public void recognizerRules() {
		final Recognizer r = new ZlibFilter().recognizer();
		final byte[] bs = { 0x78, (byte) 0x9c, 0x78, 0x01, 0x78, (byte) 0xbb, 0x70, 0x1c };
		// One byte is UNKNOWN and two decide; the pair read from offset 1 is discarded too.
		assertEquals(Recognition.UNKNOWN, r.accepts(bs, 0, 1));
		assertEquals(Recognition.ACCEPTED, r.accepts(bs, 0, 2));
		assertEquals(Recognition.ACCEPTED, r.accepts(bs, 2, 4));
		// 0x78bb is a multiple of 31 but asks for a preset dictionary; 0x70 is not deflate.
		assertEquals(Recognition.DISCARDED, r.accepts(bs, 4, 6));
		assertEquals(Recognition.DISCARDED, r.accepts(bs, 6, 8));
		assertEquals(Recognition.DISCARDED, r.accepts(bs, 1, 3));
	}
}
