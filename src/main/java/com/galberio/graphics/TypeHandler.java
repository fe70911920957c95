package com.galberio.graphics;

import com.galberio.data.NameException;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Handles getting and setting text.
 */
public interface TypeHandler {

	/**
	 * Actual text manipulated by the TypeHandler
	 */
	String getText();
	
	/**
	 * Set text to manipulate, and put text back into diagram
	 */
	void setText(String text) throws NameException;

	/**
	 * Get current bounds for the given font size.
	 */
	Rectangle getBounds(FontSize fontsize);
	
	/**
	 * The symbol being typed in.
	 */
	Symbol getSymbol();

	/**
	 * Called when typing is finished.
	 */
	void typeFinished();

	/**
	 * Color to paint behind the text.
	 */
	Color getBgColor();

	/**
	 * Type next line in large text edit.
	 */
	TypeHandler typeNextLine();
}
