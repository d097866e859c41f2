package org.mivitec.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
* A simple FileFilter for use with a JFileChooser.  A FileExtensionFilter
* selects for display all files with a certain extension.  The extension
* is just the part of the file name after the \u201C.\u201D.
*/
public class FileExtensionFilter extends FileFilter {
	private String extension;
	private String description;
	private String lowerExtension; // lower case version of extension
	private boolean acceptDirectories;
	private boolean caseSensitive;

	/**
	* Create a FileExtensionFilter that displays all files having the specified
	* extension.  The file's extension is the part of the name after the last \u201C.\u201D.
	* The extension is specified without the \u201C.\u201D.
	*/
	public FileExtensionFilter(String extension, String description) {
		// Defaults: directories are shown and the extension's case is ignored.
		this(extension, description, true, false);
	}

	/**
	* Create a FileExtensionFilter that displays all files having the specified
	* extension.  The file's extension is the part of the name after the last \u201C.\u201D.
	* The extension is specified without the \u201C.\u201D.
	* @param extension  The type of file to accept.
	* @param description  A short description of the file type.
	* @param acceptDirectories  If true, subdirectories will be displayed.
	* @param caseSensitive  If true, then the case of the file's extension
	* is significant.  If false, then case is ignored.
	*/
	public FileExtensionFilter(String extension, String description,
			boolean acceptDirectories, boolean caseSensitive) {
		this.extension = extension;
		// Lowercased once here, so that case-insensitive checks in accept only have to lowercase
		// the file name.
		lowerExtension = extension.toLowerCase();
		this.description = description;
		this.acceptDirectories = acceptDirectories;
		this.caseSensitive = caseSensitive;
	}

	/**
	* Return true if the file should be displayed, based on the file's
	* extension.  Directories are displayed only if acceptDirectories is true.
	*/
	public boolean accept(File file) {
		// Checked first, so a directory is judged only by acceptDirectories, even if its name ends
		// with the extension.
		if (file.isDirectory())
			return acceptDirectories;
		String name = file.getName();
		// Both sides are lowercased, so with extension "png" the name "PIC.PNG" is accepted.
		if (!caseSensitive)
			return name.toLowerCase().endsWith(lowerExtension);
		else
			return name.endsWith(extension);
	}

	/**
	* Return a short description of the type of file that is accepted.
	*/
	public String getDescription() {
		return description;
	}

}
