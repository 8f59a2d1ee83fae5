/*
 * Stores chunks in one file: a signed main header at offset 0, then chunks appended at
 * lastChunkEnd and consumed from firstChunkInit. Each chunk is a signed header followed by a body
 * of item end offsets, as 4-byte little-endian ints, and then the item bytes, with a CRC32 of the
 * body kept in the header. Writers use toOffer and fillDone, which passes this queue to the
 * chunk's storeTo as writer and then updates and forces the main header. Readers use peek, which
 * loads the chunk at firstChunkInit, and sendDone, which records progress. open must run before
 * any file access.
 */
package org.obberen.util.diskqueue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class FileQueue implements ChunkedBuffer, ChunkWriter {
	protected final Path filename;
	protected BufferChunkFactory chunkFact;
	protected HeaderSculptor hsculp;
	protected FileChannel file;
	protected final MainHeader header;
	protected BufferChunk offerChunk;
	/**
	 * Chunk loaded by peek and not yet fully sent; null means the next peek reads at
	 * firstChunkInit.
	 */
	protected BufferChunk lastRead;
	/**
	 * File offset just past lastRead; it becomes firstChunkInit once lastRead is fully sent.
	 */
	protected long lastReadEnd;
	/**
	 * Pending count of lastRead as of its load or the last sendDone.
	 */
	protected long lastReadPending;
	
	public FileQueue(Path filename) {
		this.filename = filename;
		chunkFact = FixedBufferChunkFactory.defaulting();
		hsculp = HeaderSculptor.Bundle.standard();
		file = null;
		header = new MainHeader();
		offerChunk = null;
		lastRead = null;
		lastReadEnd = header.firstChunkInit();
		lastReadPending = 0;
	}
	
	public FileQueue chunkFactory(BufferChunkFactory fact) {
		this.chunkFact = fact;
		return this;
	}
	
	public FileQueue headerSculptor(HeaderSculptor hsculp) {
		this.hsculp = hsculp;
		return this;
	}
	
	public FileQueue open() throws IOException {
		// FIXME use O_SYNC by default
		file = FileChannel.open(filename,
			StandardOpenOption.READ, StandardOpenOption.WRITE,
			StandardOpenOption.CREATE);
		file.position(0);
		// An empty file gets a fresh signed header; otherwise the header is read and checked, and
		// both queue offsets must lie inside the file.
		if (file.size() == 0) {
			header.init().sign(hsculp).writeTo(file);
		} else {
			header.readFrom(file);
			header.check(hsculp);
			
			long s = file.size();
			if (s < header.firstChunkInit()
				|| s < header.lastChunkEnd()) throw new IOException(
					"Queue positions are pointing beyond file size "
					+ "(size: " + s + ", dequeue: " + header.firstChunkInit()
					+ ", enqueue: " + header.lastChunkEnd() + ")");
		}
		return this;
	}
	
	@Override
	public long storageSize() throws IOException {
		return file.size();
	}
	
	@Override
	public boolean isEmpty() {
		return header.lastChunkEnd() <= header.firstChunkInit();
	}
	
	@Override
	public long totalItems() {
		return header.totalItems();
	}
	
	@Override
	public long doneItems() {
		return header.doneItems();
	}
	
	@Override
	public long pendingItems() {
		return header.pendingItems();
	}
	
	public boolean isPartialAllowed() {
		// Partial chunks are allowed only into a file that has no chunks yet.
		return header.totalChunks() == 0;
	}
	
	@Override
	public boolean isPartialAllowed(BufferChunk chunk) {
		return isPartialAllowed();
	}
	
	public boolean isFirstPartial() throws IOException {
		// With nothing consumed yet, the flag saved in the main header answers without loading a
		// chunk; otherwise the head chunk is loaded and asked.
		if (header.doneChunks() == 0 && header.firstChunkDoneBytes() == 0)
			return header.isFirstPartial();
		// Tricky, but to avoid duplicate code
		InBufferChunk buffer = peek();
		return buffer != null && buffer.isFirstPartial();
	}
	
	@Override
	public boolean adjustPartial() throws IOException {
		InBufferChunk buffer = peek();
		return buffer != null && buffer.adjustPartial();
	}
	
	@Override
	public InBufferChunk peek() throws IOException {
		// Loads at most once and returns the same chunk until sendDone finishes it; null when no
		// chunk is left.
		if (lastRead == null && header.firstChunkInit() < header.lastChunkEnd()) {
			loadChunk();
		}
		return lastRead;
	}
	
	protected void loadChunk() throws IOException {
		ChunkHeader ch = new ChunkHeader();
		long init = header.firstChunkInit();
		file.position(init);
		ch.readFrom(file);
		ch.check(hsculp);
		
		// Body size is 4 bytes per item end plus the item data, e.g. 3 items of 10 bytes in all
		// give 22; the header must match it and name no compression or digest method.
		int bodyBytes = 4 * ch.totalItems() + ch.itemsBytes();
		if (ch.bodyBytes() != bodyBytes
			|| ch.compressionMethod() != 0 || ch.digestMethod() != 0) {
			throw new IOException("Unsupported chunk (header " + ch + ")");
		}
		
		int[] itemsEnds = new int[ch.totalItems()];
		byte[] itemsData = new byte[ch.itemsBytes()];
		ByteBuffer bbItemsEnds = ByteBuffer.allocate(4 * itemsEnds.length)
			.order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer bbItemsData = ByteBuffer.wrap(itemsData);
		
		file.position(init + ch.headerBytes());
		long r = Fully.read(file, new ByteBuffer[]{ bbItemsEnds, bbItemsData });
		if (r != bodyBytes)
			throw new IOException("Read failure (requested "
				+ bodyBytes + ", read " + r + ")");
		
		// clear resets the position the read advanced, so asIntBuffer sees all the ends.
		bbItemsEnds.clear();
		bbItemsEnds.asIntBuffer().get(itemsEnds);
		Checksum checksum = new CRC32();
		checksum.update(bbItemsEnds.array(), 0, 4 * itemsEnds.length);
		checksum.update(itemsData, 0, itemsData.length);
		long crc = checksum.getValue();
		if (crc != ch.bodyDigest()) {
			throw new IOException("Corrupted chunk data (expected crc "
				+ Long.toHexString(ch.bodyDigest())
				+ ", found " + Long.toHexString(crc) + ")");
		}
		
		// doneBytes from the main header restores progress inside a chunk that was partly sent
		// before.
		lastRead = chunkFact.newChunk(this,
			ch.isFirstPartial(), itemsEnds, itemsData)
			.doneBytes(header.firstChunkDoneBytes());
		lastReadEnd = init + ch.headerBytes() + bodyBytes;
		lastReadPending = lastRead.pendingItems();
	}
	
	@Override
	public void sendDone(BufferChunk chunk) throws IOException {
		if (chunk != lastRead)
			throw new IOException("Sent chunk must be last read chunk");
		
		long pending = lastRead.pendingItems();
		// doneItems grows by the items finished since the last call: with 10 pending at load and 4
		// now, it adds 6.
		header.doneItems(header.doneItems() + lastReadPending - pending);
		// A finished chunk moves firstChunkInit past it and clears doneBytes; otherwise its byte
		// progress is saved so a reload resumes there.
		if (pending == 0) {
			header.doneChunks(header.doneChunks() + 1);
			header.firstChunkInit(lastReadEnd);
			header.firstChunkDoneBytes(0);
			lastRead = null;
		} else {
			header.firstChunkDoneBytes(chunk.doneBytes());
		}
		writeHeader();
		lastReadPending = pending;
	}
	
	@Override
	public OutBufferChunk toOffer() {
		if (offerChunk == null) {
			offerChunk = chunkFact.newChunk(this);
		}
		return offerChunk;
	}
	
	@Override
	public void fillDone(BufferChunk chunk) throws IOException {
		if (chunk != offerChunk && offerChunk != null) {
			throw new IllegalStateException(
				"Filled chunk should be the offer chunk");
		}
		offerChunk = null;
		// The size storeTo returns advances lastChunkEnd.
		long s = chunk.storeTo(this);
		long c = header.totalChunks();
		// The first chunk's partial flag and done bytes go into the main header, where
		// isFirstPartial reads them.
		if (c == 0) {
			header.isFirstPartial(chunk.isFirstPartial());
			header.firstChunkDoneBytes(chunk.doneBytes());
		}
		header.totalChunks(c + 1);
		header.totalItems(header.totalItems() + chunk.pendingItems());
		header.lastChunkEnd(header.lastChunkEnd() + s);
		
		writeHeader();
		// Forces the file content to the device; false leaves metadata updates out.
		file.force(false);
	}
	
	@Override
	public long write(boolean isFirstPartial,
		int[] itemsEnds, int einit, int elen,
		byte[] itemsBytes, int binit, int blen) throws IOException {
		ByteBuffer bbItemsEnds = ByteBuffer.allocate(4 * elen)
			.order(ByteOrder.LITTLE_ENDIAN);
		bbItemsEnds.asIntBuffer().put(itemsEnds, einit, elen);
		ByteBuffer bbItemsBytes = ByteBuffer.wrap(itemsBytes, binit, blen);
		Checksum checksum = new CRC32();
		checksum.update(bbItemsEnds.array(), 0, 4 * elen);
		checksum.update(itemsBytes, binit, blen);
		long digest = checksum.getValue();
		
		ChunkHeader ch = new ChunkHeader();
		long init = header.lastChunkEnd();
		int bodyBytes = 4 * elen + blen;
		long expectedEnd = init + ch.headerBytes() + bodyBytes;
		
		// The body is written first, after room for the header, and the chunk header goes at init
		// only once the body length and cursor position check out.
		file.position(init + ch.headerBytes());
		long w = Fully.write(file, new ByteBuffer[]{
			bbItemsEnds, bbItemsBytes
		});
		if (w != bodyBytes) throw new IOException("Write failure (requested "
			+ bodyBytes + ", wrote " + w + ")");
		
		long end = file.position();
		if (end != expectedEnd) throw new IOException(
			"Write moved file cursor to a strage position (expecting "
			+ expectedEnd + ", pointing " + end);
		
		file.position(init);
		ch.isFirstPartial(isFirstPartial)
			.bodyBytes(bodyBytes).totalItems(elen).itemsBytes(blen)
			.compressionMethod(0).digestMethod(0)
			.bodyDigest(digest)
			.sign(hsculp).writeTo(file);
		
		// Header plus body bytes.
		return end - init;
	}
	
	@Override
	public void close() throws IOException {
		if (file != null) {
			file.close();
			file = null;
		}
	}
	
	public void remove() throws IOException {
		try {
			close();
		} finally {
			// The file is deleted even if closing throws.
			Files.delete(filename);
		}
	}
	
	protected void writeHeader() throws IOException {
		// Re-signs first, because the counters have changed.
		header.sign(hsculp);
		file.position(0);
		header.writeTo(file);
	}
}
