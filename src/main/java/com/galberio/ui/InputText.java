/*
 * Declares three titled prompts an implementation must supply: single-value input, choosing among
 * options, and editing text.
 */
package com.galberio.ui;

public interface InputText {
	
	String input(String title, String message, String defaultValue);
	int select(String title, String message, String[] options);
	String editText(String title, String initialText);
}
