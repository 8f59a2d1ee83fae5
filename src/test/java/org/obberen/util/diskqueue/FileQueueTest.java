/*
 * Checks that FileQueue keeps its items in one file across a close and reopen, and that damage to
 * its headers or chunk data comes out as an IOException when a damaged copy is opened and read.
 */
package org.obberen.util.diskqueue;

import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileQueueTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * Opens a copy of f with the byte at off flipped, and reads its first chunk.
	 */
	static IOException failure(Path f, int off) throws IOException {
		byte[] bs = Files.readAllBytes(f);
		// Flipping one low bit in a copy leaves f intact, so several offsets can be probed and the
		// original still reopens cleanly.
		bs[off] ^= 1;
		Path g = f.resolveSibling("flipped-" + off + ".sdb");
		Files.write(g, bs);
		FileQueue q = new FileQueue(g);
		try {
			q.open().peek();
			return null;
		} catch (IOException e) {
			return e;
		} finally {
			q.close();
		}
	}
	
	@Test
	public void itemsSurviveReopenAndDamageIsCaught() throws Exception {
		Path f = tmp.getRoot().toPath().resolve("q.sdb");
		FileQueue q = new FileQueue(f).open();
		FilePairQueueTest.offer(q, "alpha|", "beta|");
		q.close();
		// The first chunk header starts where the main header ends, and its data follows that
		// header; damaged data fails the data check, a changed item count fails a CRC, and a
		// changed first byte fails the label.
		int chunkAt = MainHeader.END, bodyAt = chunkAt + ChunkHeader.END;
		assertTrue(failure(f, bodyAt + 9).getMessage().startsWith("Corrupted chunk data"));
		assertEquals(HeaderException.BAD_CRC,
			((HeaderException) failure(f, chunkAt + ChunkHeader.OFFSET_TOTAL_ITEMS)).code());
		assertEquals(HeaderException.BAD_LABEL, ((HeaderException) failure(f, chunkAt)).code());
		assertEquals(HeaderException.BAD_CRC,
			((HeaderException) failure(f, MainHeader.OFFSET_TOTAL_ITEMS)).code());
		
		q = new FileQueue(f).open();
		assertEquals(2, q.pendingItems());
		assertEquals("alpha|beta|", FilePairQueueTest.drain(q));
		q.close();
	}
	
	@Test
	public void emptyQueueFileOpensAgain() throws Exception {
		Path f = tmp.getRoot().toPath().resolve("empty.sdb");
		// A queue closed with no items must still leave a file that opens again as empty.
		new FileQueue(f).open().close();
		FileQueue q = new FileQueue(f).open();
		assertTrue(q.isEmpty());
		assertNull(q.peek());
		q.close();
	}
}
