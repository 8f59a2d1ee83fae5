package org.obberen.util.diskqueue;

public class Flags {
	public static boolean has(long flags, long mask) {
		return (flags & mask) != 0;
	}
	
	/**
	 * Returns the new value: mask bits are set when enabled and cleared otherwise.
	 */
	public static long set(long flags, long mask, boolean enabled) {
		long tmp = flags;
		if (enabled) tmp |= mask; else tmp &= ~mask;
		return tmp;
	}
}
