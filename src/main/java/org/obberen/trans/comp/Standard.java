package org.obberen.trans.comp;

import org.obberen.trans.Transport;
import org.obberen.trans.filter.AltFactory;
import org.obberen.trans.filter.FilterFactory;
import org.obberen.trans.filter.FilterTransport;

/**
 * Standard compression configuration.
 * <br/>
 * Handles {@linkplain ZlibFilter zlib} and {@linkplain GzipFilter gzip} filters.
 */
public class Standard {
	/**
	 * Produces standard compression filter configuration.
	 * Does not contain compression options.
	 * @return the standard compression filter
	 */
	public static FilterFactory factory() {
		// Builds new filter instances on every call, so options set on one returned factory never
		// reach another.
		return new AltFactory("compression")
			.add(true, new ZlibFilter())
			.add(new GzipFilter());
	}
	
	/**
	 * Flesh a transport with the standard compression filter.
	 * Does not contain compression options.
	 * @param base the base transport to flesh
	 * @return a new {@link FilterTransport}
	 */
	public static FilterTransport transport(Transport<?> base) {
		return new FilterTransport(factory(), base);
	}
}
