package com.galberio.dynamic;

/**
 * A dynamic boolean that is not saved to a file.
 */
public class DynamicTransientBoolean extends DynamicObject<Boolean> {
	/**
	 * Constructor.
	 * 
	 * @param parent The parent.
	 * @param name The name.
	 * @param initial The initial value.
	 */
	public DynamicTransientBoolean(DynamicParent parent, String name, boolean initial) {
		// Keeps the empty marshal and unmarshal, so the value is never saved.
		super(parent, name, initial);
	}
}
