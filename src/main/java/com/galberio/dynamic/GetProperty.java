package com.galberio.dynamic;

/**
 * Gives a value.
 * 
 * @param <T> The type of the value.
 */
public interface GetProperty<T> {
	/**
	 * @return The value.
	 */
	T get();
}
