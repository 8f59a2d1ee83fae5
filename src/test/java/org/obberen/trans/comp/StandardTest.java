/*
 * Checks Standard's factory and transport: output is zlib that a default Inflater reads, and input
 * recognizes zlib, gzip or neither while the data arrives two bytes a call.
 */
package org.obberen.trans.comp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import org.junit.Test;
import org.obberen.trans.IStream;
import org.obberen.trans.MemoryPipe;
import org.obberen.trans.filter.FilterFactory;
import org.obberen.trans.filter.FilterTransport;

public class StandardTest {
	@Test
	public void factoryWritesZlibAndReadsAnyKind() throws Exception {
		final byte[] bs = ZlibFilterTest.data();
		final FilterFactory factory = Standard.factory();
		final MemoryPipe z = new MemoryPipe();
		MemoryPipe.writeAll(factory.output(z), bs);
		final Inflater inf = new Inflater();
		// Inflater with default settings expects the zlib wrapper, so this checks the output
		// format.
		inf.setInput(z.written());
		final byte[] back = new byte[bs.length];
		assertEquals(bs.length, inf.inflate(back));
		
		final ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try(GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(bs);
		}
		final byte[] plain = "plain text, not filtered".getBytes();
		// A lone 0x78 may start zlib data, till base ends undecided.
		final byte[] lone = { 0x78 };
		// Each input must come back as expected and then report -1; a max of bs.length+1 makes
		// readAll stop at the end, not at the limit.
		final byte[][] inputs = { ZlibFilterTest.zlib(bs), gz.toByteArray(), plain, lone };
		final byte[][] expected = { bs, bs, plain, lone };
		for(int i = 0; i < inputs.length; i++) {
			final MemoryPipe base = new MemoryPipe(inputs[i]);
			base.step = 2;
			final IStream in = factory.input(base);
			assertArrayEquals(expected[i], MemoryPipe.readAll(in, bs.length+1));
			assertEquals(-1, in.available());
		}
	}
	
	@Test
	public void transportCarriesToTheOtherEnd() throws Exception {
		final byte[] bs = ZlibFilterTest.data();
		// wire is a's output and b's input, so whatever a writes, b reads.
		final MemoryPipe wire = new MemoryPipe();
		final FilterTransport a = Standard.transport(MemoryPipe.transport(new MemoryPipe(), wire));
		final FilterTransport b = Standard.transport(MemoryPipe.transport(wire, new MemoryPipe()));
		final IStream in = b.input();
		// Before anything is written, b's input is undecided and reads 0, not -1.
		assertEquals(0, in.read(new byte[10], 0, 10));
		MemoryPipe.writeAll(a.output(), bs);
		assertArrayEquals(bs, MemoryPipe.readAll(in, bs.length));
	}
}
