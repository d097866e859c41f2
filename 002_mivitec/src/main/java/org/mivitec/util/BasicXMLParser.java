package org.mivitec.util;

import java.util.Map;

/**
 * An application may choose to extend the <code>BasicXMLParser</code> and
 * implement the {@link #handleTag( String[], String, String, Map, String) }
 * method to process each parsed tag.
 * An <code>IllegalStateException</code> thrown from that method is reported
 * through <code>parseError</code>, so an application does NOT need to handle
 * low level problems with Exceptions being caught.
 */
public class BasicXMLParser extends OutsideInParser
{

  /**
   * Throws the type the next method catches, so a failure raised inside handleTag reaches
   * parseError.
   */
  protected void throwParseException(String errorMessage)
  {
    throw new IllegalStateException( errorMessage);
  }
  protected void handleTag(String[] parsedNames, String name, String simpleName, 
                           Map attributes, String text )
  {
      // Does nothing. Override to provide extraction of key info
  }

  protected void handleTag(String[] parsedNames, String name, String simpleName, 
                           Map attributes, CharSequence xmlText, int sT, 
                           String keyText ) 
  {
    try
    {
      handleTag(parsedNames,name,simpleName,attributes,keyText);
    }
    catch(IllegalStateException e)
    {
      parseError( e.getMessage(), xmlText, sT, e.getCause());
    }
  }


  /**
   * Builds the dotted name: parents "a","b" and tag "c" give "a.b.c". keyText is xmlText from
   * keyStart up to keyEnd.
   */
  protected void handleTag(Object[] parsedNames, CharSequence name, Map attributes, 
                         CharSequence xmlText, int sT, int eT, int keyStart, int keyEnd)
  {
    StringBuffer sb= new StringBuffer();
    String[] names= new String[ parsedNames.length ];
    for(int i=0; i < names.length; i++)
    {
      names[i]= parsedNames[i].toString();
      sb.append(names[i]+".");
    }
    sb.append(name);
    handleTag(names,sb.toString(), name.toString(), attributes,
              xmlText, sT, xmlText.subSequence(keyStart, keyEnd).toString() );
    // The subclass hook runs first, then the parent's own handling.
    super.handleTag(parsedNames, name, attributes, xmlText, 
                           sT, eT, keyStart, keyEnd);
  }

}
