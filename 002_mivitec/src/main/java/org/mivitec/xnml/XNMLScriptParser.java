package org.mivitec.xnml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

import org.mivitec.util.ResourceUtils;

/**
 * XNMLScriptParser annotates XNML script source and splits it into typed parts
 * 
 */
public class XNMLScriptParser {

  /** Useful constants for representing different types of XNML/other keywords */
  public static final int ORDINARY = 0;
  public static final int QUOTED = 1;
  public static final int DIRECTIVE = 2;
  public static final int VERBATIM = 3;
  public static final int COMMENT = 4;
  public static final int VARIABLE = 5;
  public static final int ESP = 6;
  public static final int CONTINUATION = 7;
  public static final int XNML_TAG = 8;
  /**
   * These two are never stored in annotations; markEndDirectives assigns them to parts.
   */
  public static final int MACRO_DIRECTIVE_END = 9;
  public static final int FOREACH_DIRECTIVE_END = 10;

  /**
   * Construct a new XNMLScriptParser and initialise it with the specified XNML
   * source
   * 
   * @param src
   *          the XNML source that will be scanned and marked up
   */
  public XNMLScriptParser(CharSequence src) {
    this.src = src;

    // Handy annotation is simply an array of INTs which flags what type each
    // source character is (e.g. in a quoted area etc). The advantage of this
    // approach is that later mark up processes don't blindly overwrite what
    // previous processes have discovered (initially, we mark up quoted areas
    // and verbatim areas for example)
    this.annotations = new int[this.src.length()];
    // ORDINARY is 0, so this only matters if that value changes.
    Arrays.fill(this.annotations, ORDINARY);

    // First mark up all areas within and around quotes so that they don't
    // get confused with any keywords or markup etc that should not be detected.
    // (quotes preceded by an odd number of backslashes are ignored)
    scanForQuotedRegions();

    // Now annotate most everything else (keywords, esp, variables etc)
    annotateRegions("#[[", "]]#", VERBATIM);
    annotateRegions("<%--", "--%>", COMMENT);
    annotateRegions("#*", "*#", COMMENT);
    annotateRegions("##", "\n", COMMENT);
    annotateRegions("<%", "%>", ESP);
    annotateRegions("//", "\n", COMMENT);

    // Bare keywords need whitespace or a backslash after them, so "#endif" is not read as "#end".
    // Braced forms end at '}' and need no check.
    annotateKeyword("#end", DIRECTIVE, true);
    annotateKeyword("#break", DIRECTIVE, true);
    annotateKeyword("#continue", DIRECTIVE, true);
    annotateKeyword("#else", DIRECTIVE, true);
    annotateKeyword("#{end}", DIRECTIVE, false);
    annotateKeyword("#{break}", DIRECTIVE, false);
    annotateKeyword("#{continue}", DIRECTIVE, false);
    annotateKeyword("#{else}", DIRECTIVE, false);

    // Runs after the keywords, so "#end" and the like are already DIRECTIVE and reset this scan.
    annotateDirectivesWithArgs();
    annotateVariables();

    // Runs after variables and directives; tags are matched only in ORDINARY text, so tags inside
    // ESP, comments or quotes are ignored.
    annotateNMLTags("output", false);
    annotateNMLTags("esp", false);

    // Runs last and overwrites every type except VERBATIM and COMMENT, including quoted and ESP
    // text.
    markContinuations();

  }

  /**
   * Get the annotations for this XNMLScriptParser (annotations are simply
   * int[] of same length as src). Annotations include which areas are
   * comments, directives with args, esp, etc.
   * 
   * @return int[] mapping 1-1 with indexes of source string which lets you know
   *         the type of that character.
   * @see #ORDINARY
   * @see #QUOTED
   * @see #DIRECTIVE
   * @see #VERBATIM
   * @see #COMMENT
   * @see #VARIABLE
   * @see #ESP
   * @see #XNML_TAG
   * @see #CONTINUATION
   */
  public int[] getAnnotations() {
    return this.annotations;
  }

  /**
   * Get the source text used by this XNMLScriptParser.
   * 
   * @return the source
   */
  public CharSequence getSource() {
    return this.src;
  }

  /**
   * Returns true if matches string at specified index and if characters before
   * index is even number of backslashes. This lets us support super advanced
   * escaped script directives etc! (doubly escaped stuff)
   */
  private boolean matches(int i, String s) {
    return matches(i, s, true);
  }

  /**
   * Returns true if matches string at specified index.
   * 
   * @param i
   *          index at which to compare with supplied string
   * @param s
   *          string to compare with region in source (startIndex == i)
   * @param considerBackslashes
   *          see javadoc for private matches method with similar signature
   * @return true if string matches source at this index
   */
  private boolean matches(int i, String s, boolean considerBackslashes) {
    // Example: a quote after one backslash does not match; one after two backslashes does.
    if (considerBackslashes) {
      int backslashCount = 0;
      for (int k = i - 1; k >= 0 && src.charAt(k) == '\\'; k--)
        backslashCount++;

      // If we have an ODD number of backslashes, it means the sequence is
      // being ignored (so return false), EVEN means they cancel each other
      // out.
      if (backslashCount % 2 == 1)
        return false;
    }

    // Overflow?
    if (i + s.length() > annotations.length)
      return false;

    // All characters must match to be true
    for (int k = 0; k < s.length(); k++) {
      if (s.charAt(k) != src.charAt(i + k))
        return false;
    }
    return true;
  }

  /** Scan source for quotes which will take precedence over enclosed markup */
  private void scanForQuotedRegions() {
    // Runs on raw text before everything else, so a double quote anywhere opens a region. Both
    // quote characters are included, and an unclosed quote runs to the end of the source. Single
    // quotes are not tracked.
    int quoteStart = -1;

    for (int i = 0; i < annotations.length; i++) {
      if (matches(i, "\"")) {
        if (quoteStart >= 0) {
          Arrays.fill(annotations, quoteStart, i + 1, QUOTED);
          quoteStart = -1;
        }
        else {
          quoteStart = i;
        }
      }
    }

    if (quoteStart >= 0)
      Arrays.fill(annotations, quoteStart, annotations.length, QUOTED);
  }

  /** Mark continuations a slash-newline pairs outside of comments/verbatim. */
  private void markContinuations() {
    for (int i = 0; i < annotations.length; i++) {
      if (annotations[i] == VERBATIM || annotations[i] == COMMENT) {
        continue;
      }

      // Backslash parity applies, so a line ending in two backslashes is not a continuation. i++
      // steps over the newline just marked.
      if (matches(i, "\\\n")) {
        annotations[i++] = CONTINUATION;
        annotations[i] = CONTINUATION;
      }
    }
  }

  /**
   * Scan source for specified keywords and annotate what is found.
   * 
   * @param keyword
   *          The keyphrase that should be annotated e.g. "foreach(" or "#end"
   * @param annotation
   *          the ID of the annotation that text should be marked up with
   * @param requireWhitespaceAfterKeyword
   *          if false, match will occur EVEN if keyword is followed by random
   *          non-whitespace characters e.g. "#macro(a)" is different to
   *          "#macro (a)" and should match "#macro(" when false, but won't when
   *          true.
   */
  private void annotateKeyword(String keyword, int annotation,
                               boolean requireWhitespaceAfterKeyword) {
    int len = keyword.length();
    for (int i = 0; i < annotations.length; i++) {
      if (annotations[i] != ORDINARY)
        continue;
      if (matches(i, keyword)) {
        // For example, don't match #ifsomething as an #{if}
        if (requireWhitespaceAfterKeyword && i + len < annotations.length) {
          // At the very end of the source no following character is required.
          char nchar = src.charAt(i + len);
          if (!Character.isWhitespace(nchar) && nchar != '\\')
            continue;
        }
        // Only the first character has to be ORDINARY; the fill covers the rest whatever it held.
        Arrays.fill(annotations, i, i + len, annotation);
        i += len - 1;
      }
    }
  }

  /**
   * Scan source for all bracketed areas (e.g. comments, verbatim areas) and
   * annotate what is found.
   */
  private void annotateRegions(String prefix, String suffix, int annotation) {
    // Find a prefix, then annotate up to the next suffix. A region that runs
    // into text which is already annotated (other than quoted) is abandoned.
    // Just treat things like comments, verbatim areas and esp etc as regions.
    int regionStart = -1;
    // A prefix inside an open region is ignored, so regions do not nest. The suffix is part of the
    // region, e.g. the newline ending a "##" comment.
    for (int i = 0; i < annotations.length; i++) {
      if (regionStart >= 0 && annotations[i] != ORDINARY
          && annotations[i] != QUOTED) {
        regionStart = -1;
      }

      else if (annotations[i] != QUOTED && matches(i, prefix)) {
        if (regionStart < 0)
          regionStart = i;
      }

      else if (matches(i, suffix)) {
        if (regionStart >= 0) {
          Arrays.fill(annotations, regionStart, i + suffix.length(), annotation);
          regionStart = -1;
        }
      }
    }
    // An unterminated region runs to the end of the source.
    if (regionStart >= 0)
      Arrays.fill(annotations, regionStart, annotations.length, annotation);
  }

  /** Used to read source with annotations for directives with args */
  private void annotateDirectivesWithArgs() {
    // A directive runs from '#' to the ')' that balances its first '(' on the same line. Quoted
    // characters are skipped without counting, so #if($a == "(") is one DIRECTIVE. A '#' with no
    // '(' before the line ends stays ORDINARY.
    int startIndex = -1;
    int bracketCount = 0;
    boolean argsMarkupFound = false;
    for (int i = 0; i < annotations.length; i++) {
      if (annotations[i] == QUOTED)
        continue;

      char ch = src.charAt(i);
      if (annotations[i] != ORDINARY || ch == '\n') {
        startIndex = -1;
        bracketCount = 0;
        argsMarkupFound = false;
      }
      else if (startIndex < 0) {
        if (ch == '#') {
          // Transition from ORDINARY <-> DIRECTIVE
          startIndex = i;
          bracketCount = 0;
          argsMarkupFound = false;
        }
      }
      else {
        if (ch == '(') { // Inside directive brackets (e.g. #macro(x,y)
          argsMarkupFound = true;
          bracketCount++;
        }
        else if (ch == ')') {
          bracketCount--;
          if (bracketCount == 0) {
            // Must be outside brackets now
            if (argsMarkupFound)
              Arrays.fill(annotations, startIndex, i + 1, DIRECTIVE);
            startIndex = -1;
            argsMarkupFound = false;
          }
        }
      }
    }
    if (startIndex >= 0) {
      if (argsMarkupFound)
        Arrays.fill(annotations, startIndex, annotations.length, DIRECTIVE);
    }
  }

  /** Used to read source with annotations for all kinds of variables */
  private void annotateVariables() {
    int startIndex = -1;
    // Pairs of prefix and closing character, with "" meaning none. Longer prefixes come first so
    // "$!{" is not taken as "$" followed by text.
    String markupPairs[] = { "$!{", "}", "${", "}", "$!", "", "$", "",
        "@@{", "}", "@@!{", "}", "@@!", "", "@@", "" };
    int bracketDepth = 0;
    char charAfterMarkup = 0;

    for (int i = 0; i < annotations.length; i++) {

      // Ignore these types of code (verbatim etc)
      char ch = src.charAt(i);
      // QUOTED is not skipped, so variables inside string literals are found and retyped VARIABLE.
      int annot = annotations[i];
      if (annot == VERBATIM || annot == ESP || annot == COMMENT
          || annot == DIRECTIVE) {
        startIndex = -1;
        continue;
      }

      if (startIndex >= 0) {
        // The braced form ends at the first closing character, which is included. A newline first
        // drops the match and leaves the text as it was.
        if (charAfterMarkup > 0) {
          // Stop when we find appropriate } marker found in markup.
          if (ch == charAfterMarkup) {
            Arrays.fill(annotations, startIndex, i + 1, VARIABLE);
            startIndex = -1;
          }

          // Abort on stray line (also not allowed with multi-line markup)
          if (ch == '\n') {
            startIndex = -1;
          }

        }
        else { // in default/no-bracket style markup

          // Try NOT to match [1..2] on $a[1..2] or len(x) on ${someval.len(x)}
          if (ch == '(' || ch == '[') {
            // Example: "$a.b[x y]!" marks "$a.b[x y]". Inside brackets even whitespace does not
            // end it, and the '!' that ends it stays outside.
            bracketDepth++;
          }
          else if (ch == ')' || ch == ']') {
            bracketDepth = Math.max(0, bracketDepth - 1);
          }
          else if (bracketDepth == 0
              && (Character.isWhitespace(ch)
                  || (!Character.isLetterOrDigit(ch) && "_~.".indexOf(ch) < 0))) {
            // Any other character ends the variable
            Arrays.fill(annotations, startIndex, i, VARIABLE);
            startIndex = -1;
          }
        }
      }

      else if (ch == '$' || ch == '@') {
        // Looking for a match to begin reading variable content
        for (int k = 0; k < markupPairs.length; k += 2) {
          // matches honours backslash parity, so "\$x" is not a variable.
          if (matches(i, markupPairs[k])) {
            // Entering variable content area
            startIndex = i;
            charAfterMarkup = 0;
            bracketDepth = 0;
            i += markupPairs[k].length() - 1;

            if (markupPairs[k + 1].length() > 0)
              charAfterMarkup = markupPairs[k + 1].charAt(0);
            break;
          }
        }
      }
    }

    // A variable still open at the end, braced or not, runs to the end of the source.
    if (startIndex >= 0)
      Arrays.fill(annotations, startIndex, annotations.length, VARIABLE);
  }

  /**
   * Annotate NML tags (with support for annotating spans between first open tag
   * to last close tag around which one NML tag appears)
   * 
   * @param tagBaseName
   *          the name of the tag to match with (e.g. output, outputpart3,
   *          foreach etc)
   * @param annotateSpan
   *          true if annotation should span from first occurrence of <tag /> to
   *          last occurrence of </tag>
   */
  private void annotateNMLTags(String tagBaseName, boolean annotateSpan) {
    int openTagPos = -1;
    int nestedCount = 0;

    String tagOpen = "<" + tagBaseName;
    String tagClose = "</" + tagBaseName + ">";

    for (int i = 0; i < annotations.length; i++) {

      // Tags only matched in ORDINARY areas (not verbatim, esp etc)
      if (annotations[i] != ORDINARY)
        continue;

      // Try for OPEN start tag
      if (matches(i, tagOpen)) {
        // Just annotate this text (and scan for tag end) if no need to
        // annotate spans
        int endIndex = i + tagBaseName.length();
        // The closing '>' must itself be ORDINARY, so a '>' inside a quoted attribute value is
        // passed over. With no such '>', the '<' is ignored.
        while (endIndex < annotations.length) {
          if (annotations[endIndex] == ORDINARY
              && src.charAt(endIndex) == '>')
            break;
          endIndex++;
        }
        if (endIndex >= annotations.length) {
          continue;
        }

        // Self-closing tags are marked only when no tag is open.
        if (src.charAt(endIndex - 1) == '/') {
          if (openTagPos < 0) {
            Arrays.fill(annotations, i, endIndex + 1, XNML_TAG);
          }
        }
        else if (openTagPos < 0) {
          openTagPos = i;
          nestedCount = 1;
          Arrays.fill(annotations, i, endIndex + 1, XNML_TAG);
        }
        else {
          // Nested opens are only counted; just the outermost open and close tags get XNML_TAG.
          nestedCount++;
        }

        i = endIndex - 1;
      }

      // Otherwise, try for END tag
      else if (matches(i, tagClose)) {
        if (openTagPos >= 0) {
          // Close tags with no open tag are left ORDINARY.
          nestedCount = Math.max(0, nestedCount - 1);
          if (nestedCount == 0) {
            Arrays.fill(annotations, i, i + tagClose.length(), XNML_TAG);
            if (annotateSpan) {
              Arrays.fill(annotations, openTagPos, i, XNML_TAG);
            }
            openTagPos = -1;
          }
        }
      }
    }
  }

  /**
   * Track #macro, #foreach and #if directives and re-type the #end directives
   * that close a #macro or #foreach as MACRO_DIRECTIVE_END or
   * FOREACH_DIRECTIVE_END.
   */
  private void markEndDirectives(XNMLScriptPart[] parts) {

    // Each #end pops the innermost #macro, #foreach or #if. An #end closing #if stays DIRECTIVE,
    // and an #end with nothing open is left unchanged. Only "#macro", "#foreach" and "#if"
    // followed by a space or '(' open a level.
    Stack<String> directiveStack = new Stack<String>();

    for (int i = 0; i < parts.length; i++) {

      if (parts[i].getType() == DIRECTIVE) {
        String content = parts[i].toString();
        if (content.startsWith("#macro ") || content.startsWith("#macro(")) {
          directiveStack.push("#macro");
        }
        else if (content.startsWith("#foreach ")
            || content.startsWith("#foreach(")) {
          directiveStack.push("#foreach");
        }
        else if (content.startsWith("#if ") || content.startsWith("#if(")) {
          directiveStack.push("#if");
        }
        else if (content.equals("#end") || content.equals("#{end}")) {
          if (directiveStack.size() == 0)
            continue;

          String directiveName = directiveStack.pop();
          if (directiveName.equals("#macro")) {
            parts[i] = new XNMLScriptPart(parts[i].getStart(),
                parts[i].getEnd(), MACRO_DIRECTIVE_END);
          }
          else if (directiveName.equals("#foreach")) {
            parts[i] = new XNMLScriptPart(parts[i].getStart(),
                parts[i].getEnd(), FOREACH_DIRECTIVE_END);
          }
        }
      }
    }

  }

  /** Debug printing of all cached annotations */
  public void printAnnotations() {
    for (int i = 0; i < annotations.length; i++) {
      String str = src.subSequence(i, i + 1).toString();
      System.out.println(i + " [" + annotations[i] + "] '"
          + str.replace("\n", "N") + "'");
    }
  }

  /** Convert XNML source and annotations to convenient markup part array */
  public XNMLScriptPart[] getParts() {
    // Guards annotations[0] below.
    if (this.annotations.length == 0) {
      return new XNMLScriptPart[0];
    }

    ArrayList<XNMLScriptPart> parts = new ArrayList<XNMLScriptPart>();

    // Parts are inclusive ranges split at every change of type and after every newline, the
    // newline ending its part. A newline typed CONTINUATION does not split. Example: "ab\ncd", all
    // ORDINARY, gives (0,2) "ab\n" and (3,4) "cd".
    int startIndex = 0;
    int lastType = this.annotations[0];
    for (int i = 0; i < this.annotations.length; i++) {
      if (this.annotations[i] != lastType) {
        if (i - 1 >= startIndex) {
          parts.add(new XNMLScriptPart(startIndex, i - 1, lastType));
        }
        startIndex = i;
        lastType = this.annotations[i];
      }
      if (this.src.charAt(i) == '\n' && lastType != CONTINUATION) {
        if (i >= startIndex)
          parts.add(new XNMLScriptPart(startIndex, i, lastType));
        startIndex = i + 1;
        if (i < this.annotations.length - 1) {
          lastType = this.annotations[i + 1];
        }
      }
    }

    if (startIndex < this.annotations.length) {
      parts.add(new XNMLScriptPart(startIndex, this.annotations.length - 1,
          lastType));
    }

    XNMLScriptPart[] partArray = new XNMLScriptPart[parts.size()];
    parts.toArray(partArray);

    // Runs on finished parts because it compares whole directive texts.
    markEndDirectives(partArray);
    return partArray;
  }

  public class XNMLScriptPart {

    public XNMLScriptPart(int start, int end, int type) {
      this.startIndex = start;
      this.endIndex = end;
      this.type = type;
    }

    public int getType() {
      return this.type;
    }

    public CharSequence getSource() {
      return XNMLScriptParser.this.src;
    }

    public int getStart() {
      return this.startIndex;
    }

    public int getEnd() {
      return this.endIndex;
    }

    /**
     * Strictly tests for whether this part starts with the supplied source
     * string (this is more direct than just doing an equals test which would
     * have to generate a new String from the range etc)
     */
    public boolean matches(String src) {
      // Backslashes are not considered here, unlike during scanning.
      return XNMLScriptParser.this.matches(this.startIndex, src, false);
    }

    /**
     * Strictly tests for whether this part ends with the supplied source
     * string (this is more direct than just doing an equals test which would
     * have to generate a new String from the range etc)
     */
    public boolean endMatches(String src) {
      // A part shorter than src cannot end with it.
      if (this.endIndex-src.length()+1 < this.startIndex) {
        return false;
      }
      return XNMLScriptParser.this.matches(this.endIndex-src.length()+1, src, false);
    }

    public boolean eol() {
      return XNMLScriptParser.this.src.charAt(this.endIndex) == '\n';
    }
    
    public String toString() {
      return XNMLScriptParser.this.src.subSequence(startIndex, endIndex + 1)
          .toString();
    }

    /**
     * Drops index characters from the front and end characters from the back, e.g. toString(2, 1)
     * on "${x}" gives "x".
     */
    public String toString(int index, int end) {
      return XNMLScriptParser.this.src.subSequence(startIndex + index, endIndex
          + 1 - end).toString();
    }

    private int startIndex;
    private int endIndex;
    private int type;
  }

  /** Debug printing of all cached parts */
  public void printParts() {
    XNMLScriptPart[] parts = getParts();
    for (int i = 0; i < parts.length; i++) {
      System.out.println(i + " (" + parts[i].getStart() + ", "
          + parts[i].getEnd() + ")  [" + parts[i].getType() + "] '"
          + parts[i].toString().replace("\n", "N") + "'");
    }
  }

  /** Returns the given text with each line prefixed by its line number */
  public static String prependLineNumbers(String str) {
    // We need to prepend line numbers to view partial scriplets etc
    BufferedReader br = new BufferedReader(new StringReader(str));
    // Example: "a\nb" becomes "1: a\n2: b\n". The result always ends in a newline, and "\r\n" line
    // ends become "\n".
    String line;
    int lcount = 1;
    StringBuffer sb = new StringBuffer();
    for (;;) {
      try {
        line = br.readLine();
        if (line == null)
          break;
        sb.append(lcount + ": " + line + "\n");
      }
      catch (IOException ioe) {

      }
      lcount++;
    }
    return sb.toString();
  }

  private CharSequence src;
  private int[] annotations;

  static public StringBuffer preProcessSource(CharSequence chars) {
    return ResourceUtils.removeUnprintableChars(chars);
  }

}
