/*
 * An IOException for input that breaks its format, carrying a message or a cause.
 */
package org.obberen.cc.io;

import java.io.IOException;

/**
 * Data that does not follow its format.
 */
public class IOFormatException extends IOException {
	public IOFormatException(String message) {
		super(message);
	}
	
	public IOFormatException(Throwable cause) {
		super(cause);
	}
}
