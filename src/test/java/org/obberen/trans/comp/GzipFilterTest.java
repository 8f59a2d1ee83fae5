/*
 * Checks the gzip filter against the JDK's gzip classes and against itself. Output written through
 * the filter or through GzipOStream must read back. Members with header fields must survive both
 * ways, and damaged bytes must raise IOFormatException. The recognizer's verdicts on short
 * prefixes are also checked. The helpers build one member with GzipTransform in a single pass and
 * decode it through TransformIStream in 7-byte steps.
 */
package org.obberen.trans.comp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.obberen.cc.io.IOFormatException;
import org.obberen.trans.MemoryPipe;
import org.obberen.trans.OStream;
import org.obberen.trans.filter.Recognition;
import org.obberen.trans.filter.Recognizer;

public class GzipFilterTest {
	static byte[] member(GzipTransform t, byte[] bs) throws IOException {
		t.setInput(bs, 0, bs.length);
		t.finish();
		// Assumes the member fits in the input size plus 1024 bytes; retrieve is called until the
		// transform reports finished.
		final byte[] out = new byte[bs.length + 1024];
		int n = 0;
		while(!t.finished())
			n += t.retrieve(out, n, out.length-n, false);
		return Arrays.copyOf(out, n);
	}
	
	static byte[] gunzip(GunzipTransform t, byte[] z) throws IOException {
		final MemoryPipe base = new MemoryPipe(z);
		// Seven-byte reads split the header, body and trailer across many calls.
		base.step = 7;
		return MemoryPipe.readAll(new TransformIStream(new GzipFilter(), t, base), 100000);
	}
	
	static void assertFormatError(GunzipTransform t, byte[] z) throws IOException {
		try {
			gunzip(t, z);
			fail("no IOFormatException");
		} catch(IOFormatException e) {
			// expected
		}
	}
	
	@Test
	public void outputReadsBack() throws Exception {
		final byte[] bs = ZlibFilterTest.data();
		final MemoryPipe viaFilter = new MemoryPipe(), viaStream = new MemoryPipe();
		// Only the filter's pipe takes 3 bytes a call, so its output must cope with partial
		// writes.
		viaFilter.step = 3;
		final OStream[] outs = { new GzipFilter().output(viaFilter), new GzipOStream(viaStream) };
		for(OStream out: outs)
			MemoryPipe.writeAll(out, bs);
		for(MemoryPipe pipe: new MemoryPipe[] { viaFilter, viaStream })
			assertArrayEquals(bs, MemoryPipe.readAll(new GzipFilter().input(pipe), bs.length));
	}
	
	@Test
	public void headerFieldsGoThroughJdkAndBack() throws Exception {
		final byte[] bs = ZlibFilterTest.data();
		final byte[] z = member(new GzipTransform().filename("data.txt").comment("some data")
			.extra(new byte[] { 1, 2, 3 }).lastModified(1700000000)
			.computeHeaderCRC(true).computeDataCRC(true), bs);
		assertArrayEquals(bs, new GZIPInputStream(new ByteArrayInputStream(z)).readAllBytes());
		final GunzipTransform t = new GunzipTransform().checkHeaderCRC(true).checkDataCRC(true);
		assertArrayEquals(bs, gunzip(t, z));
		assertEquals("data.txt", t.header().filename());
		assertEquals("some data", t.header().comment());
		assertArrayEquals(new byte[] { 1, 2, 3 }, t.header().extra());
		assertEquals(1700000000, t.header().lasModified());
	}
	
	@Test
	public void inputReadsJdkMember() throws Exception {
		final byte[] bs = ZlibFilterTest.data();
		final ByteArrayOutputStream z = new ByteArrayOutputStream();
		try(GZIPOutputStream out = new GZIPOutputStream(z)) {
			out.write(bs);
		}
		assertArrayEquals(bs, MemoryPipe.readAll(
			new GzipFilter().input(new MemoryPipe(z.toByteArray())), bs.length+1));
	}
	
	@Test
	public void formatErrors() throws Exception {
		final byte[] bs = "some gzip data".getBytes();
		final byte[] good = member(new GzipTransform().filename("a.txt")
			.computeHeaderCRC(true).computeDataCRC(true), bs);
		
		byte[] z = good.clone();
		// A change in the last byte fails even with no checks enabled.
		z[z.length-1] ^= 1;
		assertFormatError(new GunzipTransform(), z);
		z = good.clone();
		z[1] ^= 1;
		assertFormatError(new GunzipTransform(), z);
		z = good.clone();
		// The byte eight from the end passes by default, but fails once checkDataCRC is on, and
		// the filter's own input rejects it as well.
		z[z.length-8] ^= 1;
		assertArrayEquals(bs, gunzip(new GunzipTransform(), z));
		assertFormatError(new GunzipTransform().checkDataCRC(true), z);
		final MemoryPipe badCRC = new MemoryPipe(z);
		assertThrows(IOFormatException.class, () -> MemoryPipe.readAll(new GzipFilter().input(badCRC), 100));
		// A changed filename no longer matches the header CRC, which is compared only on demand.
		z = good.clone();
		z[10] = 'b';
		assertArrayEquals(bs, gunzip(new GunzipTransform(), z));
		assertFormatError(new GunzipTransform().checkHeaderCRC(true), z);
	}
	
	@Test
	public void recognizerRules() {
		final Recognizer r = new GzipFilter().recognizer();
		// Three four-byte groups: the first is accepted, while the second differs in its third
		// byte and the third differs in its fourth byte, and both are discarded, as is the first
		// group read from offset 1.
		final byte[] bs = { 31, -117, 8, 0, 31, -117, 7, 0, 31, -117, 8, 0x20 };
		// An empty or three-byte prefix is still UNKNOWN; four bytes decide.
		assertEquals(Recognition.UNKNOWN, r.accepts(bs, 0, 0));
		assertEquals(Recognition.UNKNOWN, r.accepts(bs, 0, 3));
		assertEquals(Recognition.ACCEPTED, r.accepts(bs, 0, 4));
		assertEquals(Recognition.DISCARDED, r.accepts(bs, 1, 4));
		assertEquals(Recognition.DISCARDED, r.accepts(bs, 4, 8));
		assertEquals(Recognition.DISCARDED, r.accepts(bs, 8, 12));
	}
}
