package com.galberio.dynamic_util;

/**
 * Checks of arguments.
 */
public class Validator {
	/**
	 * Check that a value is given.
	 * 
	 * @param value The value.
	 * @param name The name of the value, for the message.
	 * @throws IllegalArgumentException If the value is {@code null}.
	 */
	public static void checkNotNull(Object value, String name) {
		// The message names the argument, for example "prop is null".
		if (value == null) throw new IllegalArgumentException(name + " is null");
	}
}
