package com.galberio.util;

/**
 * Creates the objects that implement a type.
 */
public class NamedObjects {
	private static final NamedObjects instance = new NamedObjects();

	/**
	 * @return The instance.
	 */
	public static NamedObjects getInstance() {
		return instance;
	}

	/**
	 * Create an object for a type.
	 * 
	 * @param type The type wanted.
	 * @param defaultClass The class that implements it.
	 * @return A new instance of the class.
	 */
	public Object create(Class<?> type, Class<?> defaultClass) {
		try {
			// Needs a no-argument constructor. The cast throws ClassCastException if defaultClass
			// is not a type.
			return type.cast(defaultClass.getDeclaredConstructor().newInstance());
		}
		catch (ReflectiveOperationException e) {
			// Reflection failures, including a constructor that throws, are turned into an
			// unchecked exception.
			throw new IllegalStateException("Cannot create " + defaultClass.getName() + " for " + type.getName(), e);
		}
	}
}
