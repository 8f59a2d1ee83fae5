/*
 * Tests and sets masked bits of a long; set(5, 4, false) gives 1.
 */
package org.obberen.util.diskqueue;

public class Flags {
	public static boolean has(long flags, long mask) {
		return (flags & mask) != 0;
	}
	
	public static long set(long flags, long mask, boolean enabled) {
		if (enabled) flags |= mask; else flags &= ~mask;
		return flags;
	}
}
