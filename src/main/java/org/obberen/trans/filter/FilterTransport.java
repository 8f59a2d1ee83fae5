/*
 * Applies a filter factory to another transport's streams. Each input() or output() call wraps
 * base's stream anew, so with AltFactory every input() starts its own recognition.
 */
package org.obberen.trans.filter;

import java.io.IOException;

import org.obberen.trans.IStream;
import org.obberen.trans.OStream;
import org.obberen.trans.Transport;

/**
 * A transport whose streams go through the filters of a factory.
 */
public class FilterTransport implements Transport<Transport<?>> {
	protected final FilterFactory factory;
	protected final Transport<?> base;
	
	public FilterTransport(FilterFactory factory, Transport<?> base) {
		this.factory = factory;
		this.base = base;
	}
	
	@Override
	public IStream input() throws IOException {
		return factory.input(base.input());
	}
	
	@Override
	public OStream output() throws IOException {
		return factory.output(base.output());
	}
}
