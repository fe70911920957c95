package com.galberio.dynamic;

/**
 * A dynamic value holding an object, that is not saved to a file.
 * 
 * @param <T> The type of the object.
 */
public class DynamicTransientObject<T> extends DynamicObject<T> {
	/**
	 * Constructor, with the value {@code null}.
	 * 
	 * @param parent The parent.
	 * @param name The name.
	 */
	public DynamicTransientObject(DynamicParent parent, String name) {
		// Starts as null. It keeps DynamicValue's empty marshal and unmarshal.
		super(parent, name);
	}
}
