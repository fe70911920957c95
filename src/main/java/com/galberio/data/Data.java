package com.galberio.data;

/**
 * A model object of the program, part of a tree of data.
 */
public interface Data {
	/**
	 * @return The data that contains this one, {@code null} at the top.
	 */
	Data getSuperior();

	/**
	 * Remove contained data.
	 * 
	 * @param data The data to remove.
	 */
	void remove(Data data);
}
