package com.galberio.graphics;

import java.util.List;

/**
 * A DesignedElement is an java element created with the UML tool that
 * also can be imported to Eclipse.
 * 
 */
public interface DesignedElement {

	/**
	 * Return true if the element is designed, i.e. have an
	 * design rectangle and an import rectangle to the right
	 * that contains the element.
	 */
	public boolean isDesignedCode();
	
	/** Return true if the element has been imported into Eclipse. */
	public boolean isImported() throws Exception;

	/**
	 * Return true if the element exists in the file system.
	 */
	public boolean exists();
	
	/** Return true is the imported element is without errors. */
	public boolean isOk();

	/**
	 * Returns the errors for this element as texts.
	 */
	public List<String> getErrors ();
}
