/*
 * Extracts elements from a character sequence by finding each outermost tag, locating its matching
 * close tag, and passing the whole element to handleTag before any of its children are seen. The
 * default handleTag then parses the element body again, with the tag name appended to an Object[]
 * path, so nesting is handled from the outside in. Text between elements goes to handleNonXMLText
 * at the top level (empty path) and to handleXMLBodyText inside elements. Quoted strings and
 * comments are skipped while scanning. One subclass flattens the path into dotted strings and
 * another prints an indented outline.
 */
package org.mivitec.html;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

/** 
 * A configurable parser for simple XML/HTML extraction.
 *
 * Base Parser class deals only with well-formed XML documents,
 * with arbitrary tag names.
 *
 * Normally, this will be configured using the inner
 * {@link BasicXMLParser} class, which simplifies
 * use by making tag nesting explicit.
 *
 * Implementations should generally supply
 * implementations for at least:
 * <ul>
 * <li>{@link BasicXMLParser#handleTag(String[],String,String,Map,String)}</li> 
 * <li>{@link #handleXMLBodyText(Object[],CharSequence,int,int)}</li>
 * <li>{@link #handleNonXMLText(Object[],CharSequence,int,int)}</li>
 * </ul>
 * All of these methods are initially <em>No-Ops</em>, so missing
 * implementations will not generate errors at runtime.
 *
 */
public class OutsideInParser {

  protected void parseError(String msg, CharSequence content, int offset) {
    parseError(msg,content,offset,null);
  }

  /**
   * Always throws, so callers never continue after it; the line number is computed from offset so
   * the message points at the failing position.
   */
  protected void parseError(String msg, CharSequence content, int offset,
                            Throwable cause) {
    throw new IllegalStateException(msg + " at line " 
      + 
      getLineNumberFor(content,offset),cause);
  }

  /**
   * Counts the newlines from offset back to the start of content, including offset itself, and
   * adds one; offset must be a valid index because charAt(offset) is read first.
   */
  protected int getLineNumberFor(CharSequence content,int offset) {
    int line = 1;
    for ( int i = offset; i >= 0; i-- )
     if ( content.charAt(i) == '\n' )
      line += 1;
    return line;
  }

  /**
   * Returns a new array one longer than parent with newElm last; parent itself is left unchanged,
   * so sibling elements that share the same parent path are not affected.
   */
  protected Object[] appendToPath(Object[] parent, Object newElm) {
    int l = parent.length;
    Object[] nParent = new Object[l+1];
    System.arraycopy(parent,0,nParent,0,l);
    nParent[l] = newElm;
    return nParent;
  }

  protected void handleTag(Object[] parent, CharSequence name,
                           Map attrMap,
                           CharSequence raw, int start, int end, 
                           int contentStart, int contentEnd) {
    // Self-closed tags pass contentStart == contentEnd, so an empty body ends the recursion;
    // otherwise the body range is parsed as the children of this element.
    if ( contentEnd > contentStart ) 
      parseXML(appendToPath(parent,name),raw,contentStart,contentEnd);
  }


  protected void handleNonXMLText(Object[] parent, CharSequence chars, 
                                  int start, int end) {
    // No-op
  }

  protected void handleXMLBodyText(Object[] parent, CharSequence chars, 
                                   int start, int end) {
    // No-op
  }

  /**
   * Returns -1 if offset is not a double quote; otherwise it returns the index just past the
   * closing quote, or end when no closing quote is found. A quote preceded by an odd number of
   * consecutive backslashes counts as escaped, while one preceded by two backslashes closes the
   * string.
   */
  private int parseQuote(int offset, int end, CharSequence chars) {
    if ( chars.charAt(offset) != '\"' )
     return -1;
    int seenEscape = 0;
    for ( int i = offset + 1; i < end - 1; i++ ) {
      boolean isEscape = chars.charAt(i) == '\\';
      if ( isEscape )
       seenEscape += 1;
      else {
        if ( seenEscape % 2 == 0 && chars.charAt(i) == '\"' ) 
          return i+1; // End parse  
        seenEscape = 0;
      }      
    }
    return end;
  }

  /**
   * Returns -1 when offset does not start '<!--' or when fewer than seven characters remain (the
   * length of '<!---->'). Otherwise it returns the index just past the matching '-->', skipping
   * quoted text inside, or end when no terminator exists.
   */
  private int parseComment(int offset, int end, CharSequence chars) { 
    if ( end < offset + 7 ) return -1; // Too short for comment.
    if ( chars.charAt(offset) != '<' ) return -1;
    if ( chars.charAt(offset + 1) != '!' ) return -1;
    if ( chars.charAt(offset + 2) != '-' ) return -1;
    if ( chars.charAt(offset + 3) != '-' ) return -1;
    // Parse content.
    for (int offs2 = offset + 4; offs2 < end - 3; offs2++ ) {
      int nxt = parseQuote(offs2,end-3,chars);
      if ( nxt > 0 )
       offs2 = nxt;
      if ( chars.charAt(offs2) == '-' 
        &&
           chars.charAt(offs2+1) == '-'
        &&
           chars.charAt(offs2+2) == '>' 
      ) {
        return offs2+3;         
      }
    }
    return end;    
  }

  /**
   * Both this method and nextWhitespace return -1 rather than end when nothing is found, so
   * callers must check for a negative result.
   */
  private int nextNonWhitespace(int offset, int end, CharSequence chars) {
    for (int i = offset; i < end; i++ )
     if ( !Character.isWhitespace(chars.charAt(i)) )
      return i;
    return -1;
  }

  private int nextWhitespace(int offset, int end, CharSequence chars) {
    for (int i = offset; i < end; i++ )
     if ( Character.isWhitespace(chars.charAt(i)) )
      return i;
    return -1;
  }

  private int scanForwards(CharSequence match, int offset, int end, 
                           CharSequence document) {
    return scanForwards(match,offset,end,document,false);
  }

  /**
   * Returns the start of the first occurrence of match in [offset, end) that lies outside quoted
   * text and, when requested, outside comments, or -1. Candidate positions stop at end -
   * match.length(), so the comparison never reads past end.
   */
  private int scanForwards(CharSequence match, int offset, int end, 
                           CharSequence document,
                           boolean autoBypassComments 
                          ) {
    if ( match == null || match.length() == 0 ) return -1;
    char firstChar = match.charAt(0);
    int fullEnd = end - match.length();
    for ( int i = offset; i <= fullEnd; i++ ) {
      int nxt = parseQuote(i,fullEnd,document);
      // An unterminated quote consumes the rest of the range, so the search gives up instead of
      // matching inside it.
      if ( nxt == fullEnd ) return -1; // Unbounded search.
      if ( nxt > 0 )  { // Bypass quote
       // Uses nxt - 1 because the loop increment then moves i onto the first character after the
       // quote.
       i = nxt - 1;
       continue;
      }
      if ( autoBypassComments ) {
        nxt = parseComment(i,fullEnd,document);
        if ( nxt == fullEnd ) return -1;
        if ( nxt > 0 ) {
          i = nxt - 1;
          continue;
        }
      }      
      if ( document.charAt(i) == firstChar ) {
        int matches = 1;
        for ( int j = 1; j < match.length(); j++ )
         if ( document.charAt(i+j) == match.charAt(j) )
          matches += 1;
         else
          break;
        if ( matches == match.length() )
         return i; // Next index
      }
    } // FOR i
    return -1;
  }


  /**
   * Parses the attributes of the open tag that begins at start and reports the element through
   * handleTag. end is the index just past the element; when hasClose is true it is just past the
   * '</name>' close tag.
   */
  private void processTagText(Object[] parent, CharSequence tagName, 
                              CharSequence chars, 
                              int start, int end, boolean hasClose
                             ) {
    int nextSelfClosure = scanForwards("/>",start,end,chars);
    int nextClosure = scanForwards(">",start,end,chars);
    if ( nextClosure < 0 ) 
      return;
    // A '/>' found before the first '>' marks a self-closed tag, which has no body.
    if ( nextSelfClosure > 0 && nextSelfClosure < nextClosure ) {
      nextClosure = nextSelfClosure; // Auto-bypass final close.
    }
    // Skips the '<' and the tag name, so attribute scanning begins right after them.
    int attrStart = start + tagName.length() + 1;
    Map attrMap = new LinkedHashMap();
    int nxtW = attrStart;
    while ( nxtW < nextClosure ) {      
      int ws = nextNonWhitespace(nxtW,nextClosure,chars);
      if ( ws < 0 ) break;      
      int nextWhitespace = nextWhitespace(ws,nextClosure,chars);
      int equals = scanForwards("=",ws,nextClosure,chars);
      if ( equals < 0 || equals >= nextClosure ) {
        break;
      }
      // delim ends the attribute name: it is the '=' for name=value, or the first whitespace when
      // a space comes before the '='.
      int delim = (nextWhitespace < 0 || equals < nextWhitespace) 
                  ? equals :
                  nextWhitespace;
      // For 'checked id=x', delim is the space after 'checked' and 'id' lies before the '=', so
      // 'checked' is stored with an empty value and scanning resumes at that space.
      if ( delim < equals && nextNonWhitespace(delim,equals,chars) >= 0 ) {
        // Valueless attribute: another attribute follows before the '='.
        attrMap.put(chars.subSequence(ws,delim).toString(),"");
        nxtW = delim;
        continue;
      }
      int firstQ = nextNonWhitespace(equals+1,nextClosure,chars);
      if ( firstQ < 0 ) 
       break;
      String name = chars.subSequence(ws,delim).toString();
      String sval;
      // Quoted values are stored without their quotes; unquoted values run to the next whitespace
      // or to the tag closure, so alt=y> yields 'y'.
      int nxtQ = parseQuote(firstQ,nextClosure,chars);
      if ( nxtQ < 0 ) {
        // Just whitespace delim (or eof)
        nxtQ = nextWhitespace(firstQ,nextClosure,chars);
        if ( nxtQ < 0 || nxtQ >= nextClosure ) nxtQ = nextClosure;
        sval = chars.subSequence(firstQ,nxtQ).toString();
      } else
       sval = chars.subSequence(firstQ+1,nxtQ-1).toString();
      attrMap.put(name,sval);
      nxtW = nxtQ;
    }
    // A self-closed tag passes end as both content bounds, which gives an empty body that the
    // default handleTag does not recurse into.
    if ( nextClosure == nextSelfClosure ) {
      handleTag(parent,tagName,attrMap,chars,start,end,end,end);
    } else {
      // For '</a>' ending at 14, the body ends at 14 - 1 - 3 = 10, the index of the '<' in '</a>'.
      // Without a close tag, the element and its body both run to end.
      int bodyEndOffset = (end - tagName.length()) - 3; // - '</' + '>'
      if ( !hasClose ) bodyEndOffset = end;
      handleTag(parent,tagName,attrMap,chars,start,end,nextClosure+1,
                bodyEndOffset);
    }
    return;
  }

  /**
   * Returns the name of the next tag whose first character is a letter, so close tags,
   * declarations and processing instructions are excluded. The name ends at the first whitespace,
   * '/>' or '>'; null means no tag can be read from offset.
   */
  private CharSequence getNextTagName(int offset, int end, CharSequence chars) {
    int tagS = scanForwards("<",offset,end,chars,true);
    if ( tagS < 0 || tagS + 1>= end ) return null; // Stop trying
    tagS += 1;
    if ( !Character.isLetter(chars.charAt(tagS)) ) return null;
    int tagE = scanForwards(">",tagS,end,chars);
    if ( tagE < 0 ) return null;
    int whSep = nextWhitespace(tagS,end,chars);
    if ( whSep > 0 && whSep < tagE ) tagE = whSep;
    int selfClosed = scanForwards("/>",tagS,end,chars);
    if ( selfClosed > 0 && selfClosed < tagE ) tagE = selfClosed;
    if ( tagS == tagE ) return null;
    return chars.subSequence(tagS,tagE);
  }

  /**
   * Accepts '<name' only when it is followed by whitespace, '/' or '>', so a search for 'a' does
   * not stop at '<abbr'; rejected candidates move the search past them.
   */
  private int nextTagStart(CharSequence name, int offset, int end,
                           CharSequence chars) {
    String match = "<" + name;
    int nOffs = offset;
    while ( true ) {
      int np = scanForwards(match,nOffs,end,chars,true);
      if ( np < 0 ) 
       return -1;
      else {
        int nxtLoc = np + match.length();        
        if ( nxtLoc >= end ) return -1;
        char postDelim = chars.charAt(nxtLoc);
        if ( Character.isWhitespace(postDelim) || postDelim == '/' || postDelim == '>' )
          return np;
        else 
         nOffs = np+match.length()+1;
      }
    }
  }

  /**
   * Returns the index just past '/>' when it comes before the first '>' after offset, otherwise
   * -1.
   */
  private int getEndOfSelfClosedTag(int offset, int end, CharSequence chars) {
    int tagEnd = scanForwards(">",offset,end,chars);
    if ( tagEnd < 0 ) return -1;
    int tagClose = scanForwards("/>",offset,end,chars);
    if ( tagClose > 0 && tagClose < tagEnd ) 
     return tagClose + 2;
    else
     return -1;
  }

  /**
   * Returns the index just past the next '</name>' at or after offset, or -1. Any hit of name that
   * is not enclosed by '</' and '>' is skipped by moving past it.
   */
  private int getNearestTagEnd(CharSequence name, int offset, int end,
                            CharSequence chars) {
    int nxt = offset;
    while ( true ) {
      nxt = scanForwards(name,nxt,end,chars,true);
      if ( nxt < 2 || nxt + name.length() >= end ) return -1;
      char c1 = chars.charAt(nxt-2);
      char c2 = chars.charAt(nxt-1);
      nxt = nxt+name.length();
      char c3 = chars.charAt(nxt);
      if ( c1 == '<' && c2 == '/' && c3 == '>' ) return nxt + 1;
    }
  }
   
  /**
   * Walks [rawStart, rawEnd), clamped to the sequence, one element at a time. lastPos marks the
   * end of the last element handled, so the text since then can be delivered before the next
   * element.
   */
  protected void parseXML(Object[] parent, CharSequence chars, int rawStart, 
                          int rawEnd) {
    int end = Math.min(chars.length(),rawEnd);
    int lastPos = Math.max(0,rawStart);
    int offset = lastPos;
    while ( offset < end ) {
      int nextQuote = parseQuote(offset,end,chars);
      if ( nextQuote > 0 ) {
        offset = nextQuote;
        continue;
      }
      int nextComment = parseComment(offset,end,chars);
      if ( nextComment > 0 ) {
        offset = nextComment;
        continue;
      }
      CharSequence tagName = getNextTagName(offset,end,chars);
      if ( tagName == null ) {
        // No readable tag starts from here, so the scan advances one character and retries; this
        // also steps over close tags and stray '<' characters.
        offset += 1;
        continue;
      }
      boolean hasClose = false;
      int elementEnd = end;
      int nTagStart  = nextTagStart(tagName,offset,end,chars);      
      int selfClosedEnd = getEndOfSelfClosedTag(nTagStart,end,chars);
      // The tag is not self-closed, so the loop looks for its close tag and counts same-named
      // opens in between, which pairs nested elements of the same name correctly.
      if ( selfClosedEnd < 0 ) {
        // Otherwise search for closing tag or open nested.
        int search = nTagStart + tagName.length() + 1;
        int openOffs = search;
        while ( search < end ) {
          int tagE = getNearestTagEnd(tagName,search,end,chars);
          if ( tagE < 0 ) break;
          // Check if another open occurs before the next close tag.                    
          int nextOpen = nextTagStart(tagName,openOffs,end,chars);
          // In '<a><a></a></a>' the first close found ends at 10, but a nested '<a' opens at 3
          // before it. That close therefore belongs to the nested element, and the search resumes
          // at 10, where the outer close ending at 14 is found. A self-closed nested open consumes
          // no close tag; only openOffs moves past it.
          if ( nextOpen > 0 && nextOpen < tagE ) {
            // Try again.
            int nextSelfClose = getEndOfSelfClosedTag(nextOpen,end,chars); 
            if ( nextSelfClose >= 0 ) {
              openOffs = nextSelfClose;
            } else {
              search = tagE;
              openOffs = nextOpen + tagName.length();
            }
            continue;
          }
          // Neither.
          hasClose = true;
          elementEnd = tagE;
          break;
        }
      }
      else elementEnd = selfClosedEnd;
      // Text between the previous element and this one: top-level text goes to handleNonXMLText
      // and text inside an element goes to handleXMLBodyText.
      if ( nTagStart > lastPos ) {
        if ( parent.length == 0 ) {
          handleNonXMLText(parent,chars,lastPos,nTagStart);
        } else handleXMLBodyText(parent,chars,lastPos,nTagStart);
      }
      processTagText(parent,tagName,chars,nTagStart,elementEnd,hasClose);
      offset = elementEnd;
      lastPos = elementEnd;
    }
    // Text after the last element is reported in the same way.
    if ( lastPos < end ) {
      if ( parent.length == 0 )
        handleNonXMLText(parent,chars,lastPos,end);
      else handleXMLBodyText(parent,chars,lastPos,end);
    }
  }

  public void parseXML(CharSequence document) {
      parseXML(new Object[0],document,0,document.length());
  }

  /**
   * Decodes the whole stream as UTF-8 into memory before parsing; the stream is not closed here.
   */
  public void parseStream(InputStream stream) throws IOException {
    StringBuffer sb = new StringBuffer();
    int ch;
    Reader reader = new InputStreamReader(new BufferedInputStream(stream),"UTF-8");
    while ( (ch = reader.read()) >= 0 )
     sb.append((char)ch);
    parseXML(sb);
  }

  /**
   * Adapts the Object[] path callbacks to a String array of parents, a dotted path such as
   * 'html.body.p', and the body text as a String.
   */
  public static class BasicXMLParser extends OutsideInParser {

    /**
     * When this is called from a string handleTag, the exception is caught by the wrapper below
     * and rethrown through parseError with the line of the tag's start.
     */
    protected void throwParseException(String what) {
      throw new IllegalStateException(what);
    }

    protected void handleTag(String[] parents, String path, String name, 
                              Map attrMap, String content) {
      // NO-OP
    }

    /**
     * Turns an IllegalStateException from the subclass callback into one that carries the line
     * number of start, keeping the original cause.
     */
    protected void handleTag(String[] parents, String path, String name,
                             Map attrMap, CharSequence raw, int start,
                             String content) {
      try {
        handleTag(parents,path,name,attrMap,content);
      } catch ( IllegalStateException e ) {
        Throwable cause = e.getCause();
        parseError(e.getMessage(),raw,start,cause);
      }
    }

    /**
     * Builds the path strings, reports this element, and then calls the base handleTag so that its
     * children are parsed afterwards; a parent is therefore reported before its children.
     */
    protected void handleTag(Object[] parent, CharSequence name, Map attrMap, 
                              CharSequence raw, int start, int end, 
                              int contentStart, int contentEnd) {
      StringBuffer sb = new StringBuffer();
      String tagPath[] = new String[parent.length];
      for ( int i = 0; i < tagPath.length; i++ ) {
        tagPath[i] = parent[i].toString();
        sb.append(tagPath[i] + ".");
      }
      sb.append(name.toString());
      handleTag(tagPath,sb.toString(),name.toString(),attrMap,raw, start,
                raw.subSequence(contentStart,contentEnd).toString());
      super.handleTag(parent,name,attrMap,raw,start,end,contentStart,contentEnd);      
    }
  }

  /**
   * Prints an indented outline: the tag's open line, then its children and text through the base
   * recursion, then its close line, indented two spaces per path level.
   */
  public static class SimpleOutputParser extends OutsideInParser {
    protected void handleTag(Object[] parent, CharSequence name,
                             Map attrMap,
                             CharSequence raw, int start, int end, 
                             int contentStart, int contentEnd) {
      for ( int i = 0; i < parent.length; i++ ) System.out.print("  ");
      System.out.println("<" + name + ">  [" + attrMap + "]");
      super.handleTag(parent,name,attrMap,raw,start,end,contentStart,contentEnd);
      for ( int i = 0; i < parent.length; i++ ) System.out.print("  ");
      System.out.println("</" + name + ">");
    }

    protected void handleNonXMLText(Object[] parent,CharSequence chars, int start,
                                    int end) {
      for ( int i = 0; i < parent.length; i++ ) System.out.print("  ");
      System.out.println(chars.subSequence(start,end));
    }

    protected void handleXMLBodyText(Object[] parent, CharSequence chars, 
                                     int start, int end) {
      for ( int i = 0; i < parent.length; i++ ) System.out.print("  ");
      System.out.println(chars.subSequence(start,end));      
    }
  }

  /**
   * Parses the file named by the first argument and prints its outline.
   */
  public static void main(String args[]) throws Exception {
    SimpleOutputParser parser = new SimpleOutputParser();
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    parser.parseStream(new FileInputStream(args[0]));
  }
}
