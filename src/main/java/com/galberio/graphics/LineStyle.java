package com.galberio.graphics;

/**
 * Line styles which can be used for diagrams.
 * These styles are independent of the symbol types or other things as they can be changed.
 * 
 */
public enum LineStyle {
	  /**
	   * Independent of symbol types, so the style can change without changing the symbols.
	   */
	  STRAIGHT,
	  RECTANGULAR
	}
