/*
 * Describes the two buffer sizes used by transform streams, with Bundle as a reusable fluent
 * holder.
 */
package org.obberen.trans.comp;

/**
 * Configuration of a {@link Transform} based input and output streams.
 */
public interface TransformConf {
	int decompressedBufferSize();
	int compressedBufferSize();
	
	abstract class Bundle<T extends TransformConf>
		implements TransformConf {
		protected int decompSize; // decomp buffer
		protected int compSize; // comp buffer
		
		/**
		 * Defaults are 64 KiB for decompressed data and 4 KiB for compressed data.
		 */
		public Bundle() {
			decompSize = 64*1024;
			compSize = 4*1024;
		}
		
		public Bundle(TransformConf other) {
			decompSize = other.decompressedBufferSize();
			compSize = other.compressedBufferSize();
		}
		
		/**
		 * Returns the concrete subclass, so chained setters keep their type.
		 */
		protected abstract T me();
		
		public T decompressedBufferSize(int n) {
			decompSize = n;
			return me();
		}
		
		public T compressedBufferSize(int n) {
			compSize = n;
			return me();
		}
		
		public int decompressedBufferSize() {
			return decompSize;
		}
		
		public int compressedBufferSize() {
			return compSize;
		}
		
	}
}
