package com.galberio.graphics;

/**
 * All widths and heights are in pixels of the current font.
 */
public interface FontSize {
	/** @return the height of the current font in pixels. */
	public int getFontHeight();

	/**
	 * Returns the length of the supplied string.
	 * If the tab character is used use alignment to next tab stop.
	 * @param s the string.
	 * @return the length in pixels.
	 */
	public int getStringWidth(String s);


	/**
	 * Returns the total length of the text in the StringInfo.
	 * @param stringInfo the StringInfo (list of text and fonts sections).
	 * @return the length in pixels.
	 */
	public int getStringWidth(StringInfo stringInfo);
}
