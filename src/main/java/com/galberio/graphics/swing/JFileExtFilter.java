/*
 * A file-chooser filter that accepts directories and files whose names end in a dot plus one of
 * its extensions. The two-argument constructor turns on ignoreCase, which upper-cases both the
 * stored extensions and the file names before comparing. addExtension returns the filter, so calls
 * can be chained.
 */
package com.galberio.graphics.swing;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class JFileExtFilter extends FileFilter {
    private Vector extensions = new Vector();
    private String description;
    private boolean ignoreCase;
    
    public JFileExtFilter(String ext, String desc, boolean inpIgnoreCase) {
    	ignoreCase = inpIgnoreCase;
    	description = desc;
    	addExtension(ext);
    }

    public JFileExtFilter(String ext, String desc) {
    	this(ext, desc, true);
    }

    public JFileExtFilter addExtension(String ext) {
    	if(ignoreCase) {
    		// Stored with a leading dot and upper-cased, so "png" matches "Photo.PNG" but not
    		// "xpng".
    		extensions.add("." + ext.toUpperCase());
    	} else {
    		extensions.add("." + ext);
    	}
    	return this;
    }

	public boolean accept(File file) {

        // Directories always pass, so the user can browse into them.
        if (file.isDirectory()) {
            return true;
        }

        String checkName = ignoreCase ? file.getName().toUpperCase() : file.getName();

        for (Iterator i = extensions.iterator(); i.hasNext();) {
        	String ext = (String)i.next();
            if (checkName.endsWith( ext )) {
                return true;
            }
        }
        
        return false;
	}

	//The description of this filter
	public String getDescription() {
		return description;
	}
}
