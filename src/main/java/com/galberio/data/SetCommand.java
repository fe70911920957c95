package com.galberio.data;

import com.galberio.dynamic.GetSetProperty;

/**
 * Sets a string property; creating the command sets it, and the undo sets the old value.
 */
public class SetCommand implements Command {
	private final String propertyName;
	private final GetSetProperty<String> prop;
	private final String value;
	private final String oldValue;

	/**
	 * Set the property.
	 * 
	 * @param propertyName The name of the property, for the user.
	 * @param prop The property.
	 * @param value The new value.
	 */
	public SetCommand(String propertyName, GetSetProperty<String> prop, String value) {
		this.propertyName = propertyName;
		this.prop = prop;
		this.value = value;
		// Taken before doIt, because the constructor already applies the change.
		oldValue = prop.get();
		// Since it is already done, record it with addCommand; doCommand would set the same value
		// a second time.
		doIt();
	}

	/** Set the new value. */
	public void doIt() {
		prop.set(value);
	}

	/** Set the old value. */
	public void undoIt() {
		prop.set(oldValue);
	}

	/** @return "set" and the name of the property. */
	public String getText() {
		return "set " + propertyName;
	}
}
