package org.mivitec.http.server;

/**
 * file name matcher
 * Patterns:
 * /index.html -- match exact
 * /*.html -- match extension
 */
public abstract class FileNameMatcher{

	public FileNameMatcher(){
	}

	public abstract boolean acceptName(String  filePath, String fileName);

	/**
	 * "/docs/a.html" gives "/docs/" and "a.html"; "a.html" with no slash gives "" and "a.html".
	 */
	public boolean acceptPath(String path){
		String filePath = "", fileName = "";
		int lastPos = path.lastIndexOf("/");
		if (lastPos < 0) fileName = path;
		else{
			filePath = path.substring(0, lastPos + 1);
			fileName = path.substring(lastPos + 1);
		}
		return acceptName(filePath, fileName);
	}

	public static class ExactMatcher extends FileNameMatcher{
		protected String name;

		public ExactMatcher(String name){
			this.name = name;
		}

		public boolean acceptName(String  filePath, String fileName){
			// Case-sensitive and ignores the directory.
			return fileName.equals(name);
		}
	}

	public static class ExtensionMatcher extends FileNameMatcher{
		protected String extension;

		/**
		 * All stars are removed and a dot is added when missing: "*.html" and "html" both give
		 * ".html". "*" and "*." give "", which every name ends with.
		 */
		public ExtensionMatcher(String extension){
			this.extension = extension.replace("*","");
			if (this.extension.length() > 0 && !this.extension.startsWith("."))
				this.extension = "." + this.extension;
			if (this.extension.equals(".")) this.extension = "";
		}

		public boolean acceptName(String  filePath, String fileName){
			return fileName.endsWith(extension);
		}
	}

	public static class DirectoryMatcher extends FileNameMatcher{
		protected String directoryRoot;
		protected boolean recursive;
		/**
		 * Backslashes become slashes, the leading slash is dropped and a trailing slash is added,
		 * so "\docs" becomes "docs/". A root of "/" becomes "", which every directory starts with.
		 */
		public DirectoryMatcher(String directoryRoot,
				boolean recursive){
			this.recursive = recursive;
			this.directoryRoot = directoryRoot.replace("\\","/");
			if (directoryRoot.equals("/") || directoryRoot == null)
				this.directoryRoot = "";
			else{
				if (this.directoryRoot.startsWith("/"))
					this.directoryRoot = this.directoryRoot.substring(1);
				if (!this.directoryRoot.endsWith("/"))
					this.directoryRoot += "/";
			}
		}

		/**
		 * The directory is normalized the same way. When not recursive, its last slash must fall
		 * inside the root, so only the root itself passes: with root "docs/", "docs/" has its
		 * slash at 4, which is below 5, and passes; "docs/sub/" has it at 8 and fails.
		 */
		public boolean acceptName(String  directory, String fileName){
			if (directory.startsWith("/"))
				directory = directory.substring(1);
			if (directory.length() > 0 && !directory.endsWith("/"))
				directory += "/";
			if (!directory.startsWith(directoryRoot)) return false;
			if (recursive) return true;
			else{
				int pos = directory.lastIndexOf("/");
				if (pos < 0) return true;
				else if (pos >= directoryRoot.length()) return false;
				else return true;
			}
		}
	}

	public static class InvertedMatcher extends FileNameMatcher{
		protected FileNameMatcher source;

		public InvertedMatcher(FileNameMatcher source){
			this.source = source;
		}

		public boolean acceptName(String  filePath, String fileName){
			return !source.acceptName(filePath,fileName);
		}
	}

	public static class ORMatcher extends FileNameMatcher{
		protected FileNameMatcher matcher1, matcher2;

		public ORMatcher(FileNameMatcher matcher1,
				FileNameMatcher matcher2){
			this.matcher1 = matcher1;
			this.matcher2 = matcher2;
		}

		public boolean acceptName(String  filePath, String fileName){
			return matcher1.acceptName(filePath,fileName) ||
				matcher2.acceptName(filePath,fileName);
		}
	}

	public static class ANDMatcher extends FileNameMatcher{
		protected FileNameMatcher matcher1, matcher2;

		public ANDMatcher(FileNameMatcher matcher1,
				FileNameMatcher matcher2){
			this.matcher1 = matcher1;
			this.matcher2 = matcher2;
		}

		public boolean acceptName(String  filePath, String fileName){
			return matcher1.acceptName(filePath,fileName) &&
				matcher2.acceptName(filePath,fileName);
		}
	}

	/**
	 * recursive, no inverse
	 */
	public static FileNameMatcher createBasicFileNameMatcher(String fileOrDirectory){
		return createBasicFileNameMatcher(fileOrDirectory, true, false);
	}

	/**
	 * non-recursive, no inverse
	 */
	public static FileNameMatcher createBasicFileNameMatcher(String[] fileOrDirectory){
		return createBasicFileNameMatcher(fileOrDirectory, false);
	}


	/**
	 * If recursive is true, assumes /** after initial text.
	 * Assumes no inverse
	 */
	public static FileNameMatcher createBasicFileNameMatcher(
			String fileOrDirectory, boolean recursive){
		return createBasicFileNameMatcher(fileOrDirectory, recursive, false);
	}

	/**
	 * Matches any of the given patterns.
	 */
	public static FileNameMatcher createBasicFileNameMatcher(
			String[] fileOrDirectory, boolean recursive){
		// The array must hold at least one pattern. Later patterns are chained as a left-nested
		// OR.
		FileNameMatcher m = createBasicFileNameMatcher(fileOrDirectory[0],recursive);
		for(int i=1 ; i < fileOrDirectory.length ; i++){
			m = new ORMatcher(m, createBasicFileNameMatcher(fileOrDirectory[i],recursive));
		}
		return m;
	}

	/**
	 * If recursive is true, assumes /** after initial text.
	 */
	public static FileNameMatcher createBasicFileNameMatcher(
			String fileOrDirectory, boolean recursive, boolean inverse){
		String normalizedName = fileOrDirectory.replace("\\","/");
		String directoryOrDirectoryRoot = "/";
		String fileMatcherString = "";

		int pos = normalizedName.lastIndexOf("/");
		if (pos < 0) fileMatcherString = normalizedName;
		else{
			directoryOrDirectoryRoot = normalizedName.substring(0,pos+1);
			fileMatcherString = normalizedName.substring(pos+1);
		}
		FileNameMatcher fileMatcher = null;
		if (fileMatcherString.indexOf("*") < 0)
			fileMatcher = new ExactMatcher(fileMatcherString);
		else fileMatcher = new ExtensionMatcher(fileMatcherString);
		// Only the name test is inverted; the directory must still match.
		if (inverse) fileMatcher = new InvertedMatcher(fileMatcher);
		return new ANDMatcher(fileMatcher,
				new DirectoryMatcher(directoryOrDirectoryRoot,recursive));
	}

	/**
	 * Prints every resource accepted by a non-recursive "*.class" pattern rooted at "/".
	 */
	public static void main(String[] args) throws Exception{
		String[] resources = AbstractHTTPRequestHandler.listResources(
				createBasicFileNameMatcher("*.class",false,false));
		for(int i=0 ; i < resources.length ; i++)
			System.out.println(resources[i]);
	}



}
