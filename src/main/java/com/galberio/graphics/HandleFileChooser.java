/*
 * Prepares a Swing file chooser on a separate thread. The constructor builds the chooser and
 * starts the thread, whose run only installs the filter and sets ready. Until then getFileChooser
 * returns null and each dialog method shows an error message and returns null. Once ready, the
 * dialogs return the chosen file on approval and null otherwise.
 */
package com.galberio.graphics;

import com.galberio.graphics.swing.JFileExtFilter;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class HandleFileChooser extends Thread {
	private JFileChooser fileChooser;
	private FileFilter fileFilter;
	private boolean ready = false;
	
	public HandleFileChooser(File dir, String extension, String description) {
		super("HandleFileChooser");
		fileChooser = new JFileChooser();
		if (dir != null) fileChooser.setCurrentDirectory(dir);
		fileFilter = new JFileExtFilter(extension, description);
		// Started last, so run sees the chooser and filter already assigned.
		start();
	}

	public HandleFileChooser(File dir, FileFilter filter) {
		super("HandleFileChooser");
		fileChooser = new JFileChooser();
		if (dir != null) fileChooser.setCurrentDirectory(dir);
		fileFilter = filter;
		start();
	}

	public void run() {
		fileChooser.setFileFilter(fileFilter);
		ready = true;
	}

	public JFileChooser getFileChooser() {
		return (ready ? fileChooser : null);
	}

	public File showOpenDialog(Component parent) {
		if (!ready) {
			JOptionPane.showMessageDialog(
					     parent, 
					     "Sorry, file dialog not ready.\nPlease try again later.",
					     "Open",
					     JOptionPane.ERROR_MESSAGE);
			return null;
		} else if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			return fileChooser.getSelectedFile();
		} else return null;
	}

	public File showSaveDialog(Component parent) {
		if (!ready) {
			JOptionPane.showMessageDialog(
					     parent, 
					     "Sorry, file dialog not ready.\nPlease try again later.",
					     "Save As",
					     JOptionPane.ERROR_MESSAGE);
			return null;
		} else if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			return fileChooser.getSelectedFile();
		} else return null;
	}
}
