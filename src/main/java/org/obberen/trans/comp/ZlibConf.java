/*
 * Holds the compression level and the two buffer sizes, with Bundle as a fluent holder whose
 * setters return the concrete type through me().
 */
package org.obberen.trans.comp;

import java.util.zip.Deflater;

/**
 * Configuration fields for {@link ZlibIStream}.
 */
public interface ZlibConf {
	int level();
	int decompressedBufferSize();
	int compressedBufferSize();
	
	abstract class Bundle<T extends ZlibConf> implements ZlibConf {
		protected int level; // compression level
		protected int decompSize; // decomp buffer
		protected int compSize; // comp buffer
		
		public Bundle() {
			// Defaults are the Deflater default level, a 64 KiB decompressed buffer and a 4 KiB
			// compressed buffer.
			level = Deflater.DEFAULT_COMPRESSION;
			decompSize = 64*1024;
			compSize = 4*1024;
		}
		
		protected abstract T me();
		
		public T level(int n) {
			level = n;
			return me();
		}
		
		public T decompressedBufferSize(int n) {
			decompSize = n;
			return me();
		}
		
		public T compressedBufferSize(int n) {
			compSize = n;
			return me();
		}
		
		public int level() {
			return level;
		}
		
		public int decompressedBufferSize() {
			return decompSize;
		}
		
		public int compressedBufferSize() {
			return compSize;
		}
		
	}
	
}
