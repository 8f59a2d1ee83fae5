/*
 * Hands out plain BufferChunk objects and reports three fixed size preferences given at
 * construction: by default a bulk size of 128 KiB, a minimum bulk size of 64 KiB and an event size
 * of 1024.
 */
package org.obberen.util.diskqueue;

public class FixedBufferChunkFactory implements BufferChunkFactory {
	public static final int DEFAULT_CHUNK_SIZE = 128*1024;
	public static final int DEFAULT_MIN_CHUNK_SIZE = 64*1024;
	public static final int DEFAULT_CHUNK_ITEMS = 1024;
	
	protected final int bulkSize;
	protected final int minBulkSize;
	protected final int eventSize;
	
	public FixedBufferChunkFactory(
		int bulkSize, int minBulkSize, int eventSize) {
		this.bulkSize = bulkSize;
		this.minBulkSize = minBulkSize;
		this.eventSize = eventSize;
	}
	
	public static FixedBufferChunkFactory defaulting() {
		return new FixedBufferChunkFactory(
			DEFAULT_CHUNK_SIZE, DEFAULT_MIN_CHUNK_SIZE, DEFAULT_CHUNK_ITEMS);
	}
	
	@Override
	public int preferredBulkSize() {
		return bulkSize;
	}
	
	@Override
	public int preferredMinBulkSize() {
		return minBulkSize;
	}
	
	@Override
	public int preferredEventSize() {
		return eventSize;
	}
	
	@Override
	public BufferChunk newChunk(ChunkedBufferTriggers main) {
		// Empty chunk for writing, tied to main.
		return new BufferChunk(main, this);
	}
	
	@Override
	public BufferChunk newChunk(ChunkedBufferTriggers main,
		boolean isFirstPartial, int[] itemsEnd, byte[] itemsData) {
		// Chunk rebuilt from stored item end offsets and data, as FileQueue.loadChunk passes them.
		return new BufferChunk(main, isFirstPartial, itemsEnd, itemsData);
	}
}
