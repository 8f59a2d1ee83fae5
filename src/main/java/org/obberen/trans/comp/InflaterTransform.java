/*
 * Adapts a java.util.zip.Inflater to the Transform interface so the generic transform streams can
 * decompress zlib or raw deflate data. Each method forwards to the Inflater, and data errors
 * surface as IOFormatException.
 */
package org.obberen.trans.comp;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.obberen.cc.io.IOFormatException;

/**
 * Transform to decompress using zlib.
 */
public class InflaterTransform implements Transform {
	protected final Inflater inflater;
	
	public InflaterTransform(Inflater inflater) {
		this.inflater = inflater;
	}
	
	public InflaterTransform(boolean wrap) {
		// wrap set to true expects zlib headers and checksums; false passes nowrap to read raw
		// deflate.
		this(new Inflater(!wrap));
	}
	
	// #mark Transform interface
	public boolean needsInput() {
		return inflater.needsInput();
	}
	
	public void setInput(byte[] buf, int off, int len) {
		inflater.setInput(buf, off, len);
	}
	
	public void finish() {
		// no way to signal zlib to finish
	}
	
	public int remaining() {
		return inflater.getRemaining();
	}
	
	/**
	 * The flushing flag has no effect on inflation.
	 */
	public int retrieve(byte[] buf, int off, int len, boolean flushing) throws IOException {
		try {
			return inflater.inflate(buf, off, len);
		} catch(DataFormatException e) {
			throw new IOFormatException(e);
		}
	}
	
	public boolean finished() {
		return inflater.finished();
	}
	
	public long totalIn() {
		return inflater.getBytesRead();
	}
	
	public long totalOut() {
		return inflater.getBytesWritten();
	}
	
	public void end() {
		inflater.end();
	}
	
	// #mark Object interface
	@Override
	public String toString() {
		return "InflaterTransform["+inflater+"]";
	}
}
