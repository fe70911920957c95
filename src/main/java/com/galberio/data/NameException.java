package com.galberio.data;

/**
 * A name that is not accepted.
 */
public class NameException extends RuntimeException {
	/**
	 * A fixed serial version; the class adds no fields of its own.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message Why the name is not accepted.
	 */
	public NameException(String message) {
		super(message);
	}
}
