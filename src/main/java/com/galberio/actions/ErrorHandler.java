package com.galberio.actions;

/**
 * Reports errors.
 */
public interface ErrorHandler {
	/**
	 * Log an error without showing it.
	 * 
	 * @param message The message.
	 * @param e The cause.
	 */
	void logError(String message, Throwable e);

	/**
	 * Show an error to the user.
	 * 
	 * @param title The title.
	 * @param message The message.
	 * @param e The cause.
	 */
	void showError(String title, String message, Throwable e);
}
