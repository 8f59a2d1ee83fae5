/*
 * Queues data chunks in memory first and spills them to numbered files in a working directory when
 * memory grows too large, reading them back oldest first. Writers call toOffer and then fillDone;
 * fillDone counts the finished chunk into bufferSize and may move the oldest memory chunks into
 * the current output file, out. Readers call peek and then sendDone; peek serves the oldest input
 * file in ins, then promotes out into ins, and only then falls back to the head memory chunk. When
 * out reaches diskMaxSize, every older input file is deleted and its pending items are counted as
 * dropped. Calling open before writing reads back files left in workDir and moves nextFile past
 * their indexes.
 */
package org.obberen.util.diskqueue;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obberen.util.Indexed;

public class FilePairQueue implements ChunkedBuffer, Closeable {
	public static final int DEFAULT_MEMORY_MAX_SIZE = 16*1024*1024;
	public static final int DEFAULT_MEMORY_FLUSH_SPEED = 16;
	public static final long DEFAULT_DISK_MAX_SIZE =  2l*1024*1024*1024;
	public static final String FILE_PREFIX = "obberen-disk-buffer-";
	public static final String FILE_SUFFIX = ".sdb";
	public static final String FILE_PATTERN =
		FILE_PREFIX + "(\\d+)"+FILE_SUFFIX;
	public static final Pattern FILE_RE = Pattern.compile(FILE_PATTERN);
	
	protected final Path workDir;
	protected BufferChunkFactory chunkFact;
	/**
	 * Factory handed to the file queues; it wraps chunkFact together with this queue, while memory
	 * chunks come straight from chunkFact.
	 */
	protected BufferChunkFactory selfChunkFact;
	protected HeaderSculptor hsculp;
	protected long memoryMaxSize;
	protected int flushSpeed;
	protected long diskMaxSize;
	/**
	 * Index for the next file name; open raises it above every index found on disk.
	 */
	protected long nextFile;
	/**
	 * Files being read, oldest first; the head is the one peek and sendDone work on.
	 */
	protected Deque<FileQueue> ins;
	/**
	 * File that receives flushed memory chunks; null until the first flush and again after it is
	 * moved into ins.
	 */
	protected FileQueue out;
	/**
	 * In-memory chunks, oldest at the head; the tail may be growingChunk.
	 */
	protected Deque<BufferChunk> buffer;
	/**
	 * Chunk handed out by toOffer; its size joins bufferSize only when flushGrowing closes it.
	 */
	protected BufferChunk growingChunk;
	/**
	 * Memory chunk the reader last got from peek; flushing stops in front of it.
	 */
	protected BufferChunk reading;
	protected long bufferSize;
	protected long totalDropped;
	/**
	 * Items of memory chunks fully sent and removed, kept so totalItems and doneItems still count
	 * them.
	 */
	protected long memDone;
	
	public FilePairQueue(String workDir) {
		this(Paths.get(workDir));
	}
	
	public FilePairQueue(Path workDir) {
		this.workDir = workDir;
		chunkFact = null;
		hsculp = HeaderSculptor.Bundle.standard();
		memoryMaxSize = DEFAULT_MEMORY_MAX_SIZE;
		flushSpeed = DEFAULT_MEMORY_FLUSH_SPEED;
		diskMaxSize = DEFAULT_DISK_MAX_SIZE;
		nextFile = 0;
		ins = new ArrayDeque<>();
		out = null;
		buffer = new ArrayDeque<>();
		bufferSize = 0;
		growingChunk = null;
		reading = null;
		totalDropped = 0;
		memDone = 0;

		// Goes through the setter so that selfChunkFact is built as well.
		chunkFactory(FixedBufferChunkFactory.defaulting());
	}
	
	public FilePairQueue chunkFactory(BufferChunkFactory fact) {
		this.chunkFact = fact;
		this.selfChunkFact = new BufferChunkFactory.FixedMain(this, fact);
		// File queues already open get the new wrapped factory too.
		for (FileQueue in: ins) in.chunkFactory(selfChunkFact);
		if (out != null) out.chunkFactory(selfChunkFact);
		return this;
	}
	
	public FilePairQueue headerSculptor(HeaderSculptor hsculp) {
		this.hsculp = hsculp;
		for (FileQueue in: ins) in.headerSculptor(hsculp);
		if (out != null) out.headerSculptor(hsculp);
		return this;
	}
	
	public Path workDir() {
		return workDir;
	}
	
	public long memoryMaxSize() {
		return memoryMaxSize;
	}
	
	public FilePairQueue memoryMaxSize(long n) {
		memoryMaxSize = n;
		return this;
	}
	
	public int memoryFlushSpeed() {
		return flushSpeed;
	}
	
	public FilePairQueue memoryFlushSpeed(int n) {
		flushSpeed = n;
		return this;
	}
	
	public long diskMaxSize() {
		return diskMaxSize;
	}
	
	public FilePairQueue diskMaxSize(long n) {
		diskMaxSize = n;
		return this;
	}
	
	public FilePairQueue open() throws IOException {
		long maxIndex = -1;
		
		Files.createDirectories(workDir);
		
		// list returns null when the path cannot be listed, and that is turned into an IOException
		// here.
		String[] entries = workDir.toFile().list();
		if (entries == null) throw new IOException(
			"Cannot open working directory " + workDir);
		
		ArrayList<Indexed<FileQueue>> iins = new ArrayList<>();
		for (String entry: entries) {
			Matcher m = FILE_RE.matcher(entry);
			// Entries that do not match the name pattern are skipped but not deleted.
			if (!m.matches()) {
				// XXX use a real logging framework
				System.err.println("Dropping " + entry +
					": it doesn't fit to the filename format");
				continue;
			}
			long idx = Long.parseLong(m.group(1));
			// maxIndex also counts files that later fail to open, so their names are never reused.
			maxIndex = Math.max(maxIndex, idx);
			FileQueue in = new FileQueue(workDir.resolve(entry))
				.chunkFactory(selfChunkFact)
				.headerSculptor(hsculp);
			try {
				in.open();
			} catch (Exception e) {
				// XXX use a real logging framework
				System.err.println("Dropping " + entry +
					": it cannot be open (" + e.getMessage() + ")");
				// The failed file is closed but left on disk.
				try {
					in.close();
				} catch (IOException ee) {
					// ignored: the file is being dropped anyway
				}
				continue;
			}
			iins.add(new Indexed<>(idx, in));
		}
		
		Collections.sort(iins);
		// nextFile only grows: with files 0 and 7 on disk it becomes 8.
		nextFile = Math.max(nextFile, maxIndex + 1);
		for (Indexed<FileQueue> iin: iins) ins.add(iin.value());
		
		return this;
	}
	
	@Override
	public long storageSize() throws IOException {
		// Sums the file sizes and the memory chunk sizes, including the growing chunk.
		long s = 0;
		for (FileQueue fq: ins) s += fq.storageSize();
		if (out != null) s+= out.storageSize();
		for (BufferChunk chunk: buffer) s += chunk.storageSize();
		return s;
	}
	
	@Override
	public boolean isEmpty() {
		return isDiskEmpty() && buffer.isEmpty();
	}
	
	protected boolean isDiskEmpty() {
		return ins.isEmpty() && out == null;
	}
	
	@Override
	public long totalItems() {
		long n = memDone;
		for (FileQueue fq: ins) n += fq.totalItems();
		if (out != null) n += out.totalItems();
		for (BufferChunk chunk: buffer) n += chunk.totalItems();
		return n;
	}
	
	@Override
	public long doneItems() {
		long n = memDone;
		for (FileQueue fq: ins) n += fq.doneItems();
		if (out != null) n += out.doneItems();
		for (BufferChunk chunk: buffer) n += chunk.doneItems();
		return n;
	}
	
	@Override
	public long pendingItems() {
		// memDone is left out because those items are all done.
		long n = 0;
		for (FileQueue fq: ins) n += fq.pendingItems();
		if (out != null) n += out.pendingItems();
		for (BufferChunk chunk: buffer) n += chunk.pendingItems();
		return n;
	}
	
	public long dropped() {
		return totalDropped;
	}
	
	public boolean isPartialAllowed() {
		return isEmpty();
	}
	
	@Override
	public boolean isPartialAllowed(BufferChunk chunk) {
		// A partial chunk is allowed only while no file exists and memory holds at most one chunk.
		return isDiskEmpty() && buffer.size() <= 1;
	}
	
	public boolean isFirstPartial() throws IOException {
		// Asks the oldest place that holds data: the head input file, then out, then the head
		// memory chunk; false when all are empty.
		return !ins.isEmpty() ? ins.peek().isFirstPartial()
			: out != null ? out.isFirstPartial()
			: !buffer.isEmpty() ? buffer.peek().isFirstPartial()
			: false;
	}
	
	@Override
	public boolean adjustPartial() throws IOException {
		return !ins.isEmpty() ? ins.peek().adjustPartial()
			: out != null ? out.adjustPartial()
			: !buffer.isEmpty() ? buffer.peek().adjustPartial()
			: false;
	}
	
	@Override
	public OutBufferChunk toOffer() {
		// Returns the same chunk until fillDone or peek closes it; a new chunk is appended to the
		// tail of buffer.
		if (growingChunk == null) {
			growingChunk = chunkFact.newChunk(this);
			buffer.add(growingChunk);
		}
		return growingChunk;
	}
	
	@Override
	public void fillDone(BufferChunk chunk) throws IOException {
		// Throws if a different chunk is filled while an offer chunk is open; with none open, any
		// chunk is accepted.
		if (chunk != growingChunk && growingChunk != null) {
			throw new IllegalStateException(
				"Filled chunk should be the offer chunk");
		}
		flushGrowing();
		tryFlushBuffer();
	}
	
	protected void flushGrowing() {
		if (growingChunk != null) {
			bufferSize += growingChunk.storageSize();
			growingChunk = null;
		}
	}
	
	protected void tryFlushBuffer() throws IOException {
		// Once out exists, every fill moves a step to disk even below the memory limit; otherwise
		// a step runs only when bufferSize exceeds memoryMaxSize, e.g. 17 MiB against the default
		// 16 MiB.
		if (out != null || memoryMaxSize < bufferSize) flushBufferStep();
	}
	
	protected void flushBufferStep() throws IOException {
		// With the default flushSpeed of 16 and 128 KiB chunks, one step moves up to 2 MiB.
		flushBuffer(flushSpeed);
	}
	
	protected void flushBuffer() throws IOException {
		// Closing the growing chunk and clearing reading lets the unlimited pass (-1) write every
		// memory chunk, as close needs.
		flushGrowing();
		reading = null;
		flushBuffer(-1);
	}
	
	protected void flushBuffer(int chunks) throws IOException {
			// A negative count means no limit.
			for (int i = 0; i < chunks || chunks < 0; ++i) {
				BufferChunk first = buffer.peekFirst();
				// The chunk the reader holds stays in memory, and so do the newer ones behind it.
				if (first == null || first == reading) break;
				// The chunk is written before it leaves buffer, so a failing write keeps it in
				// memory.
				writeChunk(first);
				buffer.pollFirst();
				bufferSize -= first.storageSize();
			}
			considerFlushOut();
	}
	
	protected void writeChunk(BufferChunk chunk) throws IOException {
		if (out == null) createOut();
		out.fillDone(chunk);
	}
	
	protected void createOut() throws IOException {
		Path filename = nextFilename();
		out = new FileQueue(filename)
			.chunkFactory(selfChunkFact)
			.headerSculptor(hsculp);
		out.open();
	}
	
	protected Path nextFilename() {
		// Post-increment: with nextFile at 3 this gives obberen-disk-buffer-3.sdb and leaves 4.
		return workDir.resolve(FILE_PREFIX + (nextFile++) + FILE_SUFFIX);
	}
	
	protected void considerFlushOut() throws IOException {
		// Compares the whole file size of out, header included, with diskMaxSize, which is 2 GiB
		// by default.
		if (out != null && diskMaxSize <= out.storageSize()) flushOut();
	}
	
	/**
	 * Pending items of each deleted input file add to totalDropped; out then becomes the only
	 * input, and the next write opens a new file.
	 */
	protected void flushOut() throws IOException {
		Iterator<FileQueue> insIt = ins.iterator();
		while (insIt.hasNext()) {
			FileQueue fq = insIt.next();
			long n = fq.pendingItems();
			fq.remove();
			insIt.remove();
			totalDropped += n;
		}
		ins.add(out);
		out = null;
	}
	
	@Override
	public InBufferChunk peek() throws IOException {
		while (true) {
			if (!ins.isEmpty()) {
				FileQueue fq = ins.peek();
				InBufferChunk chunk = fq.peek();
				if (chunk != null) return chunk;
				ins.remove();
				fq.remove();
				continue;
			}
			if (out != null) {
				ins.add(out);
				out = null;
				continue;
			}
			if (buffer.isEmpty()) return null;
			reading = buffer.peek();
			// If the reader takes the growing chunk, it is closed, so the next toOffer starts a
			// fresh chunk instead of adding to the one being read.
			if (reading == growingChunk) flushGrowing();
			return reading;
		}
	}
	
	@Override
	public void sendDone(BufferChunk chunk) throws IOException {
		// While ins holds a file, the chunk goes to its head, which must have served it; the file
		// is deleted once empty.
		if (!ins.isEmpty()) {
			FileQueue fq = ins.peek();
			fq.sendDone(chunk);
			if (fq.isEmpty()) {
				ins.remove();
				fq.remove();
			}
			return;
		}
		
		BufferChunk first = buffer.peek();
		// Otherwise the chunk must be the head memory chunk that peek handed out.
		if (chunk != first)
			throw new IOException("Sent chunk must be last read chunk");
		// A partly sent chunk stays at the head for the next peek.
		if (chunk.isEmpty()) {
			buffer.remove();
			bufferSize -= chunk.storageSize();
			memDone += chunk.totalItems();
		}
	}
	
	@Override
	public void close() throws IOException {
		// Every memory chunk, even the one being read, goes to disk before the files close; the
		// nested finally blocks still close each file and clear state if a step throws, and open
		// finds out again later by its index.
		try {
			try {
				flushBuffer();
			} finally {
				try {
					for (FileQueue in: ins) in.close();
				} finally {
					if (out != null) out.close();
				}
			}
		} finally {
			ins.clear();
			out = null;
			buffer.clear();
			growingChunk = null;
		}
	}
}
