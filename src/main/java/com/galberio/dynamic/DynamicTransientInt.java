package com.galberio.dynamic;

/**
 * A dynamic integer that is not saved to a file.
 */
public class DynamicTransientInt extends DynamicObject<Integer> {
	/**
	 * Constructor.
	 * 
	 * @param parent The parent.
	 * @param name The name.
	 * @param initial The initial value.
	 */
	public DynamicTransientInt(DynamicParent parent, String name, int initial) {
		// There is no marshal override, so the value is lost when the document is saved.
		super(parent, name, initial);
	}
}
