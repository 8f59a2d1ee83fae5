/*
 * Picks a filter per stream. Output goes through the filter marked preferred, or unfiltered when
 * none is. Each input stream buffers its first bytes and asks every filter's recognizer about
 * them. The first recognizer to accept gets the buffered bytes and the rest of base. When no
 * recognizer remains, base ends, or the buffer fills, bytes pass through unchanged. All this
 * happens lazily inside the read calls.
 */
package org.obberen.trans.filter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.obberen.trans.IStream;
import org.obberen.trans.OStream;

/**
 * Alternative filters: output goes through the preferred one, input through the one that
 * recognizes the first bytes, or through none.
 */
public class AltFactory implements FilterFactory {
	protected final String name;
	protected final List<OptionalFilter> filters;
	/**
	 * Set by add(true, ...); a later preferred filter replaces an earlier one, and null leaves
	 * output unfiltered.
	 */
	protected OptionalFilter preferred;
	
	public AltFactory(String name) {
		this.name = name;
		filters = new ArrayList<>();
		preferred = null;
	}
	
	public AltFactory add(boolean preferred, OptionalFilter filter) {
		filters.add(filter);
		if(preferred) {
			this.preferred = filter;
		}
		return this;
	}
	
	public AltFactory add(OptionalFilter filter) {
		return add(false, filter);
	}
	
	@Override
	public IStream input(IStream base) throws IOException {
		return new RecognizingIStream(base);
	}
	
	@Override
	public OStream output(OStream base) throws IOException {
		return (preferred == null) ? base : preferred.output(base);
	}
	
	@Override
	public String toString() {
		return "AltFactory["+name+"]";
	}
	
	/**
	 * Reads ahead from base without blocking until a recognizer accepts, or all have dropped
	 * out, or base has ended, or the read-ahead is full: then data is not filtered, and the
	 * read-ahead bytes come before base's. Until then it reads 0.
	 */
	protected class RecognizingIStream implements IStream {
		protected final IStream base;
		/**
		 * Fresh recognizers for this stream alone, in the order the filters were added, so an
		 * earlier filter wins when several would accept.
		 */
		protected final List<Recognizer> candidates;
		/**
		 * Sized to the largest maxNeeded; with no filters it has length 0, and the first
		 * recognize() makes the stream plain.
		 */
		protected final byte[] readAhead;
		/**
		 * len is how much of readAhead is filled; next is how much of it has been handed out once
		 * the stream is plain.
		 */
		protected int next, len;
		protected IStream decided;
		protected boolean plain;
		
		public RecognizingIStream(IStream base) {
			this.base = base;
			candidates = new ArrayList<>();
			int max = 0;
			for(OptionalFilter filter: filters) {
				final Recognizer r = filter.recognizer();
				candidates.add(r);
				max = Math.max(max, r.maxNeeded());
			}
			readAhead = new byte[max];
			next = len = 0;
			decided = null;
			plain = false;
		}
		
		// #mark IStream interface
		@Override
		public int available() throws IOException {
			if(!decide())
				return 0;
			if(decided != null)
				return decided.available();
			return (next < len) ? len-next : base.available();
		}
		
		@Override
		public int read(byte[] bs, int off, int n) throws IOException {
			if(!decide())
				return 0;
			if(decided != null)
				return decided.read(bs, off, n);
			if(next < len) {
				final int toRead = Math.min(n, len-next);
				System.arraycopy(readAhead, next, bs, off, toRead);
				next += toRead;
				return toRead;
			}
			return base.read(bs, off, n);
		}
		
		@Override
		public int read(ByteBuffer bs) throws IOException {
			if(!decide())
				return 0;
			if(decided != null)
				return decided.read(bs);
			if(next < len) {
				final int toRead = Math.min(bs.remaining(), len-next);
				bs.put(readAhead, next, toRead);
				next += toRead;
				return toRead;
			}
			return base.read(bs);
		}
		
		/**
		 * Returns false while undecided and base has nothing more now, so the callers read 0 and
		 * try again later.
		 */
		protected boolean decide() throws IOException {
			while(decided == null && !plain) {
				recognize();
				if(decided != null || plain)
					break;
				// No recognizer decided within the largest window any of them asked for, so the
				// data is taken as plain.
				if(len == readAhead.length) {
					plain = true;
					break;
				}
				// Only what base offers now is read, so this never blocks.
				final int a = base.available();
				if(a == 0)
					return false;
				final int r = (a < 0) ? -1
					: base.read(readAhead, len, Math.min(a, readAhead.length-len));
				if(r == 0)
					return false;
				// Base ended before a decision: the bytes gathered so far are served unfiltered,
				// then base's end.
				if(r < 0) {
					plain = true;
				} else {
					len += r;
				}
			}
			return true;
		}
		
		protected void recognize() throws IOException {
			final Iterator<Recognizer> it = candidates.iterator();
			while(it.hasNext()) {
				final Recognizer r = it.next();
				switch(r.accepts(readAhead, 0, len)) {
				case ACCEPTED:
					// The accepting filter's stream receives the buffered prefix, so no byte is
					// lost, and readAhead is not read again.
					decided = r.input(readAhead, 0, len, base);
					return;
				case DISCARDED:
					it.remove();
					break;
				default:
				}
			}
			// True only when every candidate has been discarded; any UNKNOWN left keeps the
			// reading going.
			plain = candidates.isEmpty();
		}
	}
}
