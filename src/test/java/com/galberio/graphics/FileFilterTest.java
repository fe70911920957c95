/*
 * Checks the file filters on a temporary folder holding an upper-case .XML file, a .txt file and
 * one subfolder: FileExtFilter for listing, FileDirFilter for folders, and JFileExtFilter for the
 * file chooser.
 */
package com.galberio.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galberio.graphics.swing.JFileExtFilter;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Filters for listing a folder and for the file chooser. */
public class FileFilterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void filters() throws Exception {
		File xml = folder.newFile("classes.XML");
		File text = folder.newFile("notes.txt");
		File sub = folder.newFolder("diagrams");
		File root = folder.getRoot();
		// By default the extension matches regardless of case, so classes.XML is listed; with
		// false it is expected to list nothing. FileDirFilter lists only the subfolder.
		assertArrayEquals(new String[] { "classes.XML" }, root.list(new FileExtFilter("xml")));
		assertEquals(0, root.list(new FileExtFilter("xml", false)).length);
		assertArrayEquals(new File[] { sub }, root.listFiles(new FileDirFilter()));
		// The chooser filter is expected to accept the .XML file and the folder, and to reject
		// notes.txt.
		JFileExtFilter chooserFilter = new JFileExtFilter("xml", "Diagrams");
		assertTrue(chooserFilter.accept(xml));
		assertTrue(chooserFilter.accept(sub));
		assertFalse(chooserFilter.accept(text));
	}
}
