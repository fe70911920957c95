/*
 * An InputText that uses JOptionPane dialogs with no parent window for a one-line input, a
 * multi-line editor and a list selection through SelectWd.
 */
package com.galberio.graphics.swing;

import com.galberio.ui.InputText;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SwingInputText implements InputText {

	/**
	 * Returns null when the user cancels.
	 */
	public String input(String title, String question, String initialValue) {
		return (String)JOptionPane.showInputDialog(null, question, title, JOptionPane.QUESTION_MESSAGE, null, null, initialValue);
	}

	public String editText(String title, String question) {
		// The question becomes the area's starting text rather than a prompt; OK returns the
		// edited text, and any other answer returns null.
		JTextArea area = new JTextArea(question, 10, 40);
		int answer = JOptionPane.showConfirmDialog(null, new JScrollPane(area), title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		return answer == JOptionPane.OK_OPTION ? area.getText() : null;
	}

	public int select(String title, String message, String[] strings) {
		// Returns the chosen index, or -1 on cancel.
		return SelectWd.selectString(null, title, message, strings);
	}

}
