/*
 * Pairs a value with a long index; compareTo looks only at the index, so equal indexes compare
 * equal whatever the values.
 */
package org.obberen.util;

/**
 * A value with an index; ordered by index.
 */
public class Indexed<T> implements Comparable<Indexed<T>> {
	protected final long index;
	protected final T value;
	
	public Indexed(long index, T value) {
		this.index = index;
		this.value = value;
	}
	
	public T value() {
		return value;
	}
	
	@Override
	public int compareTo(Indexed<T> other) {
		return Long.compare(index, other.index);
	}
}
