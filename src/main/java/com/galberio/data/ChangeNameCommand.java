package com.galberio.data;

/**
 * Renames a {@link NameProperty}; the undo gives the old name back.
 */
public class ChangeNameCommand implements Command {
	private final NameProperty prop;
	private final String newName;
	private String oldName;

	/**
	 * @param prop What to rename.
	 * @param newName The new name.
	 */
	public ChangeNameCommand(NameProperty prop, String newName) {
		this.prop = prop;
		this.newName = newName;
	}

	/** Rename. */
	public void doIt() {
		// Read when the command runs, not when it is built, so undo restores the name that was
		// current at that moment.
		oldName = prop.getName();
		prop.setName(newName);
	}

	/** Give the old name back. */
	public void undoIt() {
		prop.setName(oldName);
	}

	/** @return "rename". */
	public String getText() {
		return "rename";
	}
}
