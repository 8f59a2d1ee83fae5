/*
 * Holds items for a chunked queue. A producer offers items until the chunk refuses, then calls
 * fillDone. A consumer calls sendTo until it returns true, then sendDone, and both calls report to
 * main. Sending progress is kept only as doneBytes, so done items, partial state and adjustPartial
 * are all worked out from it against itemsEnds.
 */
package org.obberen.util.diskqueue;

import java.io.IOException;
import java.util.Arrays;

import org.obberen.trans.OStream;

/**
 * One chunk of items in memory: their bytes back to back in data, the end offset of each in
 * itemsEnds, and doneBytes, how many bytes have been sent. isFirstPartial tells that item 0 is the
 * tail of a message whose start went out elsewhere.
 */
public class BufferChunk implements InBufferChunk, OutBufferChunk {
	protected final ChunkedBufferTriggers main;
	protected final BufferChunkFactory factory;
	protected boolean isFirstPartial;
	protected int[] itemsEnds;
	protected int items;
	protected byte[] data;
	protected int dataBytes;
	protected int doneBytes;
	
	public BufferChunk(ChunkedBufferTriggers main, BufferChunkFactory factory) {
		this.main = main;
		this.factory = factory;
		isFirstPartial = false;
		itemsEnds = new int[0];
		items = 0;
		data = new byte[0];
		dataBytes = 0;
		doneBytes = 0;
	}
	
	/**
	 * A chunk read back from a file; it takes no offer.
	 */
	public BufferChunk(ChunkedBufferTriggers main,
		boolean isFirstPartial, int[] itemsEnds, byte[] itemsData) {
		this.main = main;
		this.factory = null;
		this.isFirstPartial = isFirstPartial;
		this.itemsEnds = itemsEnds;
		items = itemsEnds.length;
		data = itemsData;
		dataBytes = itemsData.length;
		doneBytes = 0;
	}
	
	@Override
	public boolean offer(boolean isFirstPartial,
		byte[] msgbuf, int off, int len) {
		// A partial item may only open an empty chunk, and only when main allows it.
		if (isFirstPartial && (items != 0 || !main.isPartialAllowed(this)))
			throw new IllegalStateException(
				"A partial item must be the first item of the queue");
		// Below preferredMinBulkSize the data array grows, so any single item fits an empty chunk.
		if (factory == null || factory.preferredEventSize() <= items
			|| (factory.preferredMinBulkSize() <= dataBytes
				&& factory.preferredBulkSize() < dataBytes + len))
			return false;
		// Growth doubles data, or takes just the size needed when that is more. Under the size
		// rule above, with preferredMinBulkSize 1000 and preferredBulkSize 4000, a 3000-byte item
		// is refused at dataBytes 1200 (4200 > 4000) but taken at 900.
		if (data.length < dataBytes + len)
			data = Arrays.copyOf(data, Math.max(dataBytes + len, 2 * data.length));
		// itemsEnds starts at 16 entries, then doubles.
		if (itemsEnds.length == items)
			itemsEnds = Arrays.copyOf(itemsEnds, Math.max(16, 2 * items));
		System.arraycopy(msgbuf, off, data, dataBytes, len);
		dataBytes += len;
		itemsEnds[items++] = dataBytes;
		this.isFirstPartial |= isFirstPartial;
		return true;
	}
	
	@Override
	public void fillDone() throws IOException {
		main.fillDone(this);
	}
	
	@Override
	public boolean sendTo(OStream enq) throws IOException {
		// Resumes at doneBytes, so an interrupted chunk continues on the next call; a write of 0
		// or less stops this call, which then returns false.
		while (doneBytes < dataBytes) {
			int w = enq.write(data, doneBytes, dataBytes - doneBytes);
			if (w <= 0) break;
			doneBytes += w;
		}
		return dataBytes <= doneBytes;
	}
	
	@Override
	public void sendDone() throws IOException {
		main.sendDone(this);
	}
	
	@Override
	public long storageSize() {
		// Counts every item, sent or not, so the size stays the same as items are sent.
		return 4L * items + dataBytes;
	}
	
	@Override
	public boolean isEmpty() {
		return pendingItems() == 0;
	}
	
	@Override
	public long totalItems() {
		return items;
	}
	
	@Override
	public long doneItems() {
		// With itemsEnds {3, 7, 10} and doneBytes 5, one item is done and two are pending.
		int n = 0;
		while (n < items && itemsEnds[n] <= doneBytes) ++n;
		return n;
	}
	
	@Override
	public long pendingItems() {
		return items - doneItems();
	}
	
	public int doneBytes() {
		return doneBytes;
	}
	
	public BufferChunk doneBytes(int n) {
		doneBytes = n;
		return this;
	}
	
	@Override
	public boolean isFirstPartial() {
		if (doneBytes == 0) return isFirstPartial;
		// Inside an item: the first item not done started before doneBytes.
		int i = (int) doneItems();
		// With ends {3, 7, 10}, doneBytes 5 gives i 1, whose start 3 is below 5, so the chunk is
		// partial; doneBytes 7 gives i 2, starting at 7, so it is not.
		return i < items && (i == 0 ? 0 : itemsEnds[i - 1]) < doneBytes;
	}
	
	@Override
	public boolean adjustPartial() {
		if (!isFirstPartial()) return false;
		// Skips the rest of the item in progress: doneBytes 5 becomes 7 with ends {3, 7, 10}, and
		// at 0 the whole first item is skipped.
		doneBytes = itemsEnds[doneBytes == 0 ? 0 : (int) doneItems()];
		return true;
	}
	
	/**
	 * Stores all items; the queue file keeps doneBytes in its own header.
	 */
	public long storeTo(ChunkWriter w) throws IOException {
		return w.write(isFirstPartial, itemsEnds, 0, items, data, 0, dataBytes);
	}
}
