/*
 * UNKNOWN keeps a recognizer reading; DISCARDED drops it from recognition.
 */
package org.obberen.trans.filter;

/**
 * A recognizer's answer on the bytes read so far.
 */
public enum Recognition {
	UNKNOWN,
	ACCEPTED,
	DISCARDED
}
