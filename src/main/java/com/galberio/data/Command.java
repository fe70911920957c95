package com.galberio.data;

/**
 * A change that can be undone.
 */
public interface Command {
	/** Do the change. */
	void doIt();

	/** Undo the change. */
	void undoIt();

	/**
	 * @return What the change is, for the user.
	 */
	String getText();
}
