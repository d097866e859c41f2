package org.mivitec.util;

import java.util.StringTokenizer;
import java.util.Vector;

public class ArgProcessor
{
  /*
   * True if args contain the given switch, like -A
   */
  public static boolean hasSwitch(String[] args, String param)
  {
    // Case is ignored by default, so "-R" matches "r".
    return hasSwitch(args, param, true);
  }
  public static boolean hasSwitch(String[] args, String param, boolean ignoreCase)
  {
    for(int i=0; i< args.length; i++)
    {
      // Only one leading "-" is removed; "--r" does not match "r".
      if ( args[i].startsWith("-") )
      {
        if ( ignoreCase )
        {
          if ( args[i].substring(1).equalsIgnoreCase(param) ) return true;
        }
        else
        {
          if ( args[i].substring(1).equals(param) ) return true;
        }
      }
    }
    return false;
  }


  /**
   * Finds the get argument <CODE>param</CODE> within the arguments <CODE>args</CODE>
   * and returns the value after this parameter. Argument names get checked ignoring
   * case and optional taking out a leading <CODE>-</CODE> character to allow
   * for things like <CODE>-A blah -b blah2</CODE> to be processed OK.
   * If <CODE>param</CODE> is not found then the method returns <CODE>defValue</CODE>.
   */
  public static String getArg(String[] args, String param, String defValue)
  {
    if ( param.startsWith("-") ) param= param.substring(1);
    // Stops one short of the end, because the last argument has no value after it.
    for(int i=0; i< args.length - 1; i++)
    {
      String arg= args[i];
      if ( arg.startsWith("-") ) arg=arg.substring(1);
      if ( arg.equalsIgnoreCase(param) )
      {
        arg= args[i+1];
        // One quote is removed from each end, so a value written as "x" or 'x' comes back as x.
        if ( arg.startsWith("\"") ) arg=arg.substring(1);
        if ( arg.startsWith("'") ) arg=arg.substring(1);
        if ( arg.endsWith("'") ) arg=arg.substring(0,arg.length()-1);
        if ( arg.endsWith("\"") ) arg=arg.substring(0,arg.length()-1);
        return arg;
      }
    }
    return defValue;
  }


  /**
   * Finds the get argument <CODE>param</CODE> within the arguments <CODE>args</CODE>
   * and returns the double value after this parameter.
   * If <CODE>param</CODE> is not valid then the method returns <CODE>defValue</CODE>.
   * @see #getArg(String[],String,String)
   */
  public static double getDoubleArg(String[] args, String param, double defValue)
  {
    try
    {
      return Double.parseDouble( getArg(args,param,null) );
    }
    catch(Exception e)
    {
      return defValue;
    }
  }


  public static int getIntArg(String[] args, String param, int defValue)
  {
    try
    {
      // A missing name gives null, which parseInt rejects, so the default is returned, as for a
      // non-number.
      return Integer.parseInt( getArg(args,param,null) );
    }
    catch(Exception e)
    {
      return defValue;
    }
  }



  /**
   * Extract integers separated by the given separator, comma by default
   */
  public static int[] getIntegers(String iString)
  {
    return getIntegers(iString, ',');
  }
  /**
   * Tokens that are not integers are skipped: "1, x,3" gives {1,3}. Any other failure gives an
   * empty array.
   */
  public static int[] getIntegers(String iString, char separator)
  {
    int[] ii= new int[0];
    try
    {
      StringTokenizer tok= new StringTokenizer( iString, ""+separator);
      Vector iv= new Vector();
      while( tok.hasMoreTokens() )
      {
        try
        {
          String t= tok.nextToken().trim();
          int r= Integer.valueOf( t ).intValue();
          iv.add( r );
        }
        catch(Exception e) {}
      }
      ii= new int[iv.size()];
      for(int i= 0; i < ii.length; i++ ) ii[i]= ((Integer)iv.elementAt(i)).intValue();
    }
    catch(Exception e) {}
    return ii;
  }



  /**
   * Returns an array of arguments with the options and the value following each option removed.
   */
  public static String[] extractNonOptions(String[] args)
  {
    Vector v= new Vector();
    boolean skipnext= false;
    for(int i=0; i < args.length; i++)
    {
      String a= args[i];
      if ( a.startsWith("-") ) skipnext= true;
      else if ( skipnext ) skipnext= false;
      else v.add(a);
    }

    String[] sarr= new String[ v.size() ];
    v.toArray(sarr);
    return sarr;
  }


  /*
   * The names 001's callers use: checkForFlag is hasSwitch, extractIntArg is getIntArg, scanArgs is getArg
   */
  public static boolean checkForFlag(String[] args, String param) { return hasSwitch(args, param); }
  public static int extractIntArg(String[] args, String param, int defValue) { return getIntArg(args, param, defValue); }
  public static String scanArgs(String[] args, String param, String defValue) { return getArg(args, param, defValue); }
}
