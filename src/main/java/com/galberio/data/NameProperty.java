package com.galberio.data;

/**
 * Something with a name that can be changed.
 */
public interface NameProperty {
	/**
	 * @return The name.
	 */
	String getName();

	/**
	 * @param name The new name.
	 * @throws NameException If the name is not accepted.
	 */
	void setName(String name) throws NameException;
}
