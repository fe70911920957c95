/*
 * An ErrorHandler that logs through log4j and shows errors in a JOptionPane with no parent window.
 */
package com.galberio.graphics.swing;

import com.galberio.actions.ErrorHandler;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class SwingErrorDialog implements ErrorHandler {
	private static final Logger log = Logger.getLogger(SwingErrorDialog.class);

	public void logError(String message, Throwable e) {
		log.error(message, e);
	}

	public void showError(String title, String message, Throwable e) {
		log.warn(title+": "+message, e);
		// A null or empty message falls back to the exception's simple class name, so the dialog
		// is not blank.
		if(message==null || message.equals("")) {
			message = e.getClass().getSimpleName();
		}
		JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
	}

}
