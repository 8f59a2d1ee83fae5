/*
 * Exercises FilePairQueue, which stores items in chunks, keeps chunks in memory up to
 * memoryMaxSize and spills the rest to numbered files in a folder, all through the shared
 * ChunkedBuffer calls. Writers take a chunk with toOffer, fill it and publish it with fillDone.
 * Readers take the head with peek, send it into a MemoryPipe and release it with sendDone, in that
 * order. The helpers here are also used by FileQueueTest, and the tests check item order,
 * counters, which files exist and what survives a close and reopen.
 */
package org.obberen.util.diskqueue;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obberen.trans.MemoryPipe;

public class FilePairQueueTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * At most 3 items a chunk, so a few items make several chunks.
	 */
	static FilePairQueue queue(File dir) throws IOException {
		return new FilePairQueue(dir.toPath())
			.chunkFactory(new FixedBufferChunkFactory(16, 8, 3)).open();
	}
	
	static void offer(ChunkedBuffer q, String... items) throws IOException {
		OutBufferChunk chunk = q.toOffer();
		for (String item: items) {
			byte[] bs = item.getBytes();
			// A chunk returns false when the item does not fit, so the full chunk is published and
			// the item must then fit whole in a fresh chunk.
			if (!chunk.offer(false, bs, 0, bs.length)) {
				chunk.fillDone();
				chunk = q.toOffer();
				assertTrue(chunk.offer(false, bs, 0, bs.length));
			}
		}
		chunk.fillDone();
	}
	
	static String drain(ChunkedBuffer q) throws IOException {
		MemoryPipe out = new MemoryPipe();
		InBufferChunk chunk;
		// peek returns null once nothing is left, and each chunk must go out whole (sendTo true)
		// before sendDone releases it, so the result is every pending byte in order.
		while ((chunk = q.peek()) != null) {
			assertTrue(chunk.sendTo(out));
			chunk.sendDone();
		}
		return new String(out.written());
	}
	
	static String[] files(File dir) {
		String[] names = dir.list();
		Arrays.sort(names);
		return names;
	}
	
	@Test
	public void itemsComeOutInOrderFromMemory() throws Exception {
		File dir = tmp.newFolder();
		FilePairQueue q = queue(dir);
		offer(q, "a|", "bb|", "ccc|", "dddd|");
		assertEquals(4, q.totalItems());
		assertEquals(4, q.pendingItems());
		MemoryPipe out = new MemoryPipe();
		// With three items a chunk, the first chunk holds a|, bb| and ccc|, so releasing it moves
		// three items to done and leaves only dddd| pending.
		InBufferChunk first = q.peek();
		first.sendTo(out);
		first.sendDone();
		assertEquals(3, q.doneItems());
		assertEquals(1, q.pendingItems());
		assertEquals("dddd|", drain(q));
		assertEquals(0, q.pendingItems());
		assertEquals("a|bb|ccc|", new String(out.written()));
		assertEquals(0, files(dir).length);
	}
	
	@Test
	public void spillsToFilesAndDeletesThemDrained() throws Exception {
		File dir = tmp.newFolder();
		// A ten-byte memory cap against sixteen bytes of items forces some chunks out to files.
		FilePairQueue q = queue(dir).memoryMaxSize(10);
		offer(q, "1|", "2|", "3|", "4|", "5|", "6|", "7|", "8|");
		assertTrue(files(dir).length > 0);
		assertEquals("1|2|3|4|5|6|7|8|", drain(q));
		assertEquals(0, files(dir).length);
		q.close();
	}
	
	@Test
	public void chunkBeingReadStaysInMemoryTillSent() throws Exception {
		File dir = tmp.newFolder();
		FilePairQueue q = queue(dir).memoryMaxSize(10);
		offer(q, "1|");
		// The reader holds this chunk while more items arrive, and it must still deliver 1| after
		// them; files show up only once 5| is added.
		InBufferChunk chunk = q.peek();
		offer(q, "2|", "3|", "4|");
		MemoryPipe out = new MemoryPipe();
		assertTrue(chunk.sendTo(out));
		chunk.sendDone();
		assertEquals("1|", new String(out.written()));
		offer(q, "5|");
		assertTrue(files(dir).length > 0);
		assertEquals("2|3|4|5|", drain(q));
		q.close();
	}
	
	@Test
	public void restartGivesTheRestAndPassesOverBadFiles() throws Exception {
		File dir = tmp.newFolder();
		FilePairQueue q = queue(dir);
		offer(q, "first|", "second|", "third|", "fourth|");
		InBufferChunk chunk = q.peek();
		MemoryPipe out = new MemoryPipe();
		// Nine bytes of room take first|sec out of first|second|, so sendTo reports false, and
		// sendDone keeps that position through close for the reopen to resume at ond|.
		out.room = 9;
		assertFalse(chunk.sendTo(out));
		chunk.sendDone();
		q.close();
		
		String[] names = files(dir);
		String last = names[names.length - 1];
		// The new name takes the digits of the highest-sorting name plus one, so with notes.txt it
		// checks that reopening skips a stray file and a zero-filled one.
		long next = Long.parseLong(last.replaceAll("\\D", "")) + 1;
		Files.write(dir.toPath().resolve("notes.txt"), "x".getBytes());
		Files.write(dir.toPath().resolve(FilePairQueue.FILE_PREFIX + next + FilePairQueue.FILE_SUFFIX),
			new byte[100]);
		
		q = queue(dir);
		assertEquals("ond|third|fourth|", drain(q));
		offer(q.memoryMaxSize(0), "fifth|");
		assertEquals("fifth|", drain(q));
		q.close();
	}
	
	@Test
	public void diskCapDropsOlderFiles() throws Exception {
		File dir = tmp.newFolder();
		// With no memory and a one-byte disk cap, each new file pushes out the older ones, so the
		// chunks holding 1| to 4| are dropped and only the file with 5|6| remains.
		FilePairQueue q = queue(dir).memoryMaxSize(0).diskMaxSize(1);
		offer(q, "1|", "2|", "3|");
		offer(q, "4|");
		offer(q, "5|", "6|");
		assertEquals(4, q.dropped());
		assertEquals(1, files(dir).length);
		assertEquals("5|6|", drain(q));
	}
	
	@Test
	public void partialFirstItem() throws Exception {
		FilePairQueue q = queue(tmp.newFolder());
		OutBufferChunk chunk = q.toOffer();
		// true marks the bytes as the rest of an item begun elsewhere, and only the queue's first
		// item may be one, so a partial offer throws whether the chunk is open or published.
		assertTrue(chunk.offer(true, "tail|".getBytes(), 0, 5));
		assertTrue(chunk.offer(false, "one|".getBytes(), 0, 4));
		assertThrows(IllegalStateException.class, () -> q.toOffer().offer(true, new byte[1], 0, 1));
		chunk.fillDone();
		assertThrows(IllegalStateException.class, () -> q.toOffer().offer(true, new byte[1], 0, 1));
		offer(q, "two|");
		
		assertTrue(q.isFirstPartial());
		// adjustPartial skips the leading partial item tail| and reports whether it did, so a
		// second call has nothing to skip.
		assertTrue(q.adjustPartial());
		assertFalse(q.isFirstPartial());
		assertFalse(q.adjustPartial());
		MemoryPipe out = new MemoryPipe();
		// Sending only on of one| leaves the head partial again, so adjustPartial drops e| and the
		// drain yields only two|.
		out.room = 2;
		q.peek().sendTo(out);
		assertTrue(q.isFirstPartial());
		assertTrue(q.adjustPartial());
		assertEquals("on", new String(out.written()));
		assertEquals("two|", drain(q));
	}
}
