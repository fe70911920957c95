package com.galberio.dynamic;

/**
 * Gives and takes a value.
 * 
 * @param <T> The type of the value.
 */
public interface GetSetProperty<T> extends GetProperty<T> {
	/**
	 * @param value The new value.
	 */
	void set(T value);
}
