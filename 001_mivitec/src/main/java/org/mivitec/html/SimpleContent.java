/*
 * Splits a template once into literal byte chunks and a marker for each '${name}' placeholder,
 * then fills the markers from a map on each createContent call. Literal text is stored as ASCII
 * bytes. Each placeholder gets its own marker object mapped to its name, so a name used twice is
 * looked up twice.
 */
package org.mivitec.html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.mivitec.http.HTTPHeaders;

/** A lightweight template manager/renderer. 
 */
public class SimpleContent {

  /**
   * Keyed by the identity of each marker, not by name, because every placeholder occurrence has
   * its own Object.
   */
  private HashMap<Object,String> varMap = new HashMap();
  private ArrayList<Object> contentParts = new ArrayList();
  /**
   * Holds the names in template order and keeps duplicates.
   */
  private ArrayList<String> varList = new ArrayList();

  private int approxLength;

  public SimpleContent(String template) {
    approxLength = template.length();
    // lastPos is the index of the last consumed character, so starting at -1 makes the first
    // search begin at 0. For 'Hi ${who}!' the parts become 'Hi ', a marker for 'who', and '!'.
    int lastPos = -1;
    while ( true ) {
      int p1 = template.indexOf("${",lastPos+1);
      if ( p1 < 0 ) {
        String text = template.substring((lastPos + 1),template.length());
        contentParts.add(text.getBytes(HTTPHeaders.ASCII));
        break;
      } else {
        String text = template.substring(lastPos+1,p1);
        contentParts.add(text.getBytes(HTTPHeaders.ASCII));
        // The first '}' after '${' closes the name, so a name cannot contain '}'.
        int p2 = template.indexOf("}",p1);
        if ( p2 < 0 )
         throw new IllegalStateException("Invalid variable specifier in template: "
                                         + 
                                         template.substring(p1));
        String vName = template.substring(p1+2,p2);
        if ( vName.length() == 0 )
         throw new IllegalStateException("Empty variable name");
        Object var = new Object();
        contentParts.add(var);
        varMap.put(var,vName);
        varList.add(vName);        
        lastPos = p2; // Last parsed char.
      }
    }
  }

  public String[] getVariableNames() {
    String[] names = new String[varList.size()];
    varList.toArray(names);
    return names;
  }

  /**
   * Placeholders with no value are left out. Byte arrays are written as they are, character
   * sequences are encoded as UTF-8, and other objects are written through toString as ASCII.
   */
  public byte[] createContent(Map valMap) {
    ByteArrayOutputStream resp = new ByteArrayOutputStream();
    try {
      for ( int i = 0; i < contentParts.size(); i++ ) {
        Object o = contentParts.get(i);
        if ( o instanceof byte[] )
         resp.write((byte[])o);
        else {
          o = valMap.get(varMap.get(o)); // Fetch replacement string.
          if ( o == null ) continue;
          if ( o instanceof byte[] ) resp.write((byte[])o);
          else if ( o instanceof CharSequence ) {
            CharSequence cs = (CharSequence)o;
            resp.write(cs.toString().getBytes("UTF-8"));
          } else {
            resp.write(o.toString().getBytes(HTTPHeaders.ASCII));
          }
        }
      }
    } catch ( IOException e ) {
      // No-op
    }
    return resp.toByteArray();
  }

  /**
   * Returns the template length, including the placeholder text, so it only estimates the size of
   * the output.
   */
  public int getApproximateSize() {
    return approxLength;
  }
}
