package org.mivitec.util;

/**
 * Used to match file names and paths
 */

public abstract class FileNameMatcher
{
  /*
   * Checks the given name with the directory name, and returns <code>true</code>
   * if the name matches.
   */
  public abstract boolean acceptName(String dir, String nameOnly);

  /*
   * Works out the name and path from the given <code>path</code> string
   * and checks via {@link #acceptName(String,String) }
   */
  public boolean acceptPath(String path)
  {
    String dir="";
    String name="";
    // Splits at the last "/" and keeps it on the directory: "a/b/c.txt" gives dir "a/b/" and name
    // "c.txt"; a path with no slash has dir "".
    int index= path.lastIndexOf("/");
    if ( index < 0) name= path;
    else
    {
      dir= path.substring(0,index+1);
      name= path.substring(index+1);
    }
    return acceptName(dir,name);
  }

  public static class ExactMatcher extends FileNameMatcher
  {
    protected String name;

    public ExactMatcher(String name)
    {
      this.name= name;
    }
    public boolean acceptName(String dir, String fileNameOnly)
    {
      return fileNameOnly.equals(name);
    }
  }

  public static class ExtensionMatcher extends FileNameMatcher
  {
    protected String extension;
    public ExtensionMatcher(String name)
    {
      // Every "*" is removed and a dot is added if missing, so "*.java" and "java*" both give
      // ".java"; "*" and "*." give "", which every name ends with.
      this.extension= name.replace("*","");
      if ( extension.length() > 0&& !extension.startsWith(".")) extension="."+extension;
      if ( extension.equals(".") ) extension= "";
    }
    public boolean acceptName(String dir, String fileNameOnly)
    {
      return fileNameOnly.endsWith(extension);
    }
  }

  public static class DirectoryMatcher extends FileNameMatcher
  {
    protected boolean recursive=true;
    protected String directoryRoot;

    /**
     * The root is normalised to forward slashes, no leading slash and one trailing slash, so
     * "\src" becomes "src/"; "/" alone becomes "", which every directory starts with.
     */
    public DirectoryMatcher(String dir, boolean recurse)
    {
      this.recursive= recurse;
      this.directoryRoot= dir.replace("\\","/");
      if ( directoryRoot.equals("/") || dir == null ) directoryRoot="";
      else
      {
        if ( directoryRoot.startsWith("/") ) this.directoryRoot= directoryRoot.substring(1);
        if ( !directoryRoot.endsWith("/") ) directoryRoot=directoryRoot+"/";
      }
    }
    /**
     * The directory is normalised the same way before the prefix test. When not recursive, the
     * last slash must lie inside the root, which holds only when dir equals the root: with root
     * "src/", "src/" passes (slash at 3) and "src/a/" fails (slash at 5).
     */
    public boolean acceptName(String dir, String fileNameOnly)
    {
      if ( dir.startsWith("/") ) dir= dir.substring(1);
      if ( (dir.length() > 0) && !dir.endsWith("/") ) dir=dir+"/";
      if ( !dir.startsWith(directoryRoot) ) return false;
      if ( recursive ) return true;
      int index= dir.lastIndexOf("/");
      return index < 0 || index < directoryRoot.length();
    }
  }

  public static class InvertedMatcher extends FileNameMatcher
  {
    protected FileNameMatcher source;
    public InvertedMatcher(FileNameMatcher fm)
    {
      this.source=fm;
    }
    public boolean acceptName(String dir, String fileNameOnly)
    {
      return !source.acceptName(dir,fileNameOnly);
    }
  }

  public static class ORMatcher extends FileNameMatcher
  {
    protected FileNameMatcher matcher1;
    protected FileNameMatcher matcher2;
    public ORMatcher(FileNameMatcher m1, FileNameMatcher m2)
    {
      this.matcher1=m1;
      this.matcher2=m2;
    }
    public boolean acceptName(String dir, String fileNameOnly)
    {
      return matcher1.acceptName(dir,fileNameOnly) || matcher2.acceptName(dir,fileNameOnly);
    }
  }
  public static class ANDMatcher extends FileNameMatcher
  {
    protected FileNameMatcher matcher1;
    protected FileNameMatcher matcher2;
    public ANDMatcher(FileNameMatcher m1, FileNameMatcher m2)
    {
      this.matcher1=m1;
      this.matcher2=m2;
    }
    public boolean acceptName(String dir, String fileNameOnly)
    {
      return matcher1.acceptName(dir,fileNameOnly) && matcher2.acceptName(dir,fileNameOnly);
    }
  }
  public static FileNameMatcher createBasicFileNameMatcher(String name)
  {
    return createBasicFileNameMatcher(name,true,false);
  }
  public static FileNameMatcher createBasicFileNameMatcher(String[] name)
  {
    return createBasicFileNameMatcher(name,false);
  }
  public static FileNameMatcher createBasicFileNameMatcher(String name, boolean recurseDirs)
  {
    return createBasicFileNameMatcher(name, recurseDirs, false);
  }
  public static FileNameMatcher createBasicFileNameMatcher(String[] names, boolean recurseDirs)
  {
    return createBasicFileNameMatcher(names, recurseDirs,false);
  }
  /**
   * names must hold at least one pattern. Inversion here wraps the whole OR, so the matcher
   * accepts paths that match none of the patterns.
   */
  public static FileNameMatcher createBasicFileNameMatcher(String[] names, boolean recurseDirs,
                                                           boolean inverted)
  {
    FileNameMatcher fm= createBasicFileNameMatcher(names[0],recurseDirs);
    for(int i=1; i < names.length; i++) 
    {
      FileNameMatcher fni= createBasicFileNameMatcher(names[i],recurseDirs);
      fm= new ORMatcher(fm,fni);
    }
    if ( inverted ) fm= new InvertedMatcher(fm);
    return fm;
  }
  /**
   * A name containing "*" gets an extension matcher; any other name gets an exact-name matcher.
   * With no slash, the directory is "/", which accepts any directory. Inversion here applies only
   * to the name part, so the directory condition still holds.
   */
  public static FileNameMatcher createBasicFileNameMatcher(String name, 
      boolean recurseDirs, boolean inverted)
  {
    name= name.replace("\\","/");
    String dir="/";
    String fname= name;
    int index= fname.lastIndexOf("/");
    if ( index < 0 ) fname= name;
    else
    {
      dir= name.substring(0,index+1);
      fname= name.substring(index+1);
    }

    FileNameMatcher extMatcher=null;
    if ( fname.indexOf("*") < 0 )
      extMatcher= new ExactMatcher(fname);
    else extMatcher= new ExtensionMatcher(fname);

    if ( inverted ) extMatcher= new InvertedMatcher(extMatcher);

    return new ANDMatcher( extMatcher, new DirectoryMatcher(dir,recurseDirs));
  }

  /**
   * Prints each entry that ResourceUtils.listResources returns for a matcher accepting names that
   * end in neither .class nor .java, in any directory.
   */
  public static void main(String[] args)
                    throws Exception
  {
    String[] chosen= ResourceUtils.listResources(
                 FileNameMatcher.createBasicFileNameMatcher(
                     new String[]{"*.class","*.java"},true,true));
    for(int i=0; i < chosen.length; i++) System.out.println( chosen[i] );
  }
}
