package com.galberio.dynamic;

/**
 * A dynamic value holding an object. It is not saved to a file.
 * 
 * @param <T> The type of the object.
 */
public class DynamicObject<T> extends DynamicValue {
	private T value;

	/**
	 * Constructor, with the value {@code null}.
	 * 
	 * @param parent The parent.
	 * @param name The name.
	 */
	public DynamicObject(DynamicParent parent, String name) {
		this(parent, name, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param parent The parent.
	 * @param name The name.
	 * @param initial The initial value.
	 */
	protected DynamicObject(DynamicParent parent, String name, T initial) {
		super(parent, name);
		value = initial;
	}

	/**
	 * Get the value, and record that the derived value being evaluated depends on it.
	 * 
	 * @return The value.
	 */
	public T get() {
		used();
		return value;
	}

	/**
	 * Get the value without recording a dependency.
	 * 
	 * @return The value.
	 */
	public T getStatic() {
		// For reads that must not make the current evaluation depend on this value.
		return value;
	}

	/**
	 * Set the value. If it is new, the derived values that depend on it are evaluated again.
	 * 
	 * @param inp The new value.
	 */
	public void set(T inp) {
		// Values are compared with equals. An equal value, or null replacing null, is not stored
		// and nothing is evaluated again.
		if (value == null ? inp == null : value.equals(inp)) return;
		value = inp;
		changed();
	}
}
