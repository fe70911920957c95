package com.galberio.dynamic;

import java.util.Iterator;

/**
 * An object that holds {@link DynamicValue}s, such as a symbol or a diagram.
 */
public interface DynamicParent {

	/**
	 * @return The parent that surrounds this one, or {@code null} if none.
	 */
	DynamicParent getDynamicParent();

	/**
	 * Add a value. Called by the constructor of the value.
	 * 
	 * @param value The value to add.
	 */
	void addValue(DynamicValue value);

	/**
	 * Remove a value.
	 * 
	 * @param value The value to remove.
	 */
	void removeValue(DynamicValue value);

	/**
	 * @return The values added, in the order they were added.
	 */
	Iterator<DynamicValue> iterateValues();

	/**
	 * Dispose of the values added: the derived values stop calculating.
	 */
	void dispose();

	/**
	 * @return {@code true} if the parent is still in use.
	 */
	boolean exists();
}
