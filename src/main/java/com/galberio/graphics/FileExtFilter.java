package com.galberio.graphics;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter files in a directory selecting files with a given extension. The
 * filter is case insensitive by default.
 * 
 */
public class FileExtFilter implements FilenameFilter {
	private String extension;
	private boolean ignoreCase;

	public FileExtFilter(String ext, boolean inpIgnoreCase) {
		// The dot is added so that "xml" matches "a.xml" but not "axml". The extension is
		// uppercased once here, so "a.Xml" matches when case is ignored.
		if (inpIgnoreCase) extension = "." + ext.toUpperCase();
		else extension = "." + ext;
		ignoreCase = inpIgnoreCase;
	}

	public FileExtFilter(String ext) {
		// Ignores case by default.
		this(ext, true);
	}

	/**
	 * Check if the name should be included.
	 * 
	 * @param dir
	 *            the directory in which the file was found.
	 * @param name
	 *            the name of the file.
	 * @return true if it has to be in the list, otherwise false.
	 */
	@Override
	public boolean accept(File dir, String name) {
		String checkName = ignoreCase ? name.toUpperCase() : name;
		return checkName.endsWith(extension);
	}
}
