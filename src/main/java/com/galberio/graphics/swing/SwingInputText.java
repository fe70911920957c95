package com.galberio.graphics.swing;

import com.galberio.ui.InputText;

public class SwingInputText implements InputText {

	public String input(String title, String question, String initialValue) {
		return null;
	}

	public String editText(String title, String question) {
		return null;
	}

	public int select(String title, String message, String[] strings) {
		return 0;
	}

}
