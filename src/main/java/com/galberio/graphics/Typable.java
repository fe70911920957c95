/*
 * Editable text paired with its Symbol and a bounding Rectangle.
 */
package com.galberio.graphics;

import java.awt.Rectangle;

public interface Typable {

	String getText();

	void setText(String text);

	Symbol getSymbol();

	Rectangle getBounds();
}
