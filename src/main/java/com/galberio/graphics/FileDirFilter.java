package com.galberio.graphics;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter files in a directory selecting only directories.
 * 
 */
public class FileDirFilter implements FileFilter {
	/**
	 * Check if the name should be included.
	 * 
	 * @param file
	 *            the file to be tested.
	 * @return true if it has to be in the list, otherwise false.
	 */
	public boolean accept(File file) {
		// Accepts only directories; regular files are rejected whatever their name.
		return file.isDirectory();
	}
}
