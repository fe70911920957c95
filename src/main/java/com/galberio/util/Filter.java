package com.galberio.util;

/**
 * Chooses items.
 * 
 * @param <T> The type of the items.
 */
public interface Filter<T> {
	/**
	 * @param obj An item.
	 * @return {@code true} if the item is chosen.
	 */
	boolean use(T obj);
}
