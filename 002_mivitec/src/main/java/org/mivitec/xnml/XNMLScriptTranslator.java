/*
 * Translates a Mivitec template script into one JavaScript program held in a String. translate has
 * XNMLScriptParser split the source into typed parts. It then turns each part into a JavaScript
 * fragment: literal text becomes $p("...") calls, variables become $p or $pn calls, and directives
 * and XNML tags become control flow or xnctx calls. TranslationState is shared by every translate*
 * call for one run: it holds the growing output and a stack of open block kinds (IF, FOREACH,
 * MACRO, OUTPUT, ESP). Each opener pushes onto that stack and each closer pops it. An unbalanced
 * closer still yields output, but that output throws when the script runs.
 */
package org.mivitec.xnml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Stack;

/**
 * XNMLScriptTranslator - translate a Mivitec script into JavaScript
 */
public class XNMLScriptTranslator {

    /**
     * Written into every range-form #foreach, whose generated loop throws once foreach.count
     * exceeds it; the collection form does not check it.
     */
    public final static int FOREACH_LIMIT = 100000;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private XNMLScriptTranslator() {

    }

    /**
     * Prefixes each line with its 1-based number and ends every line with a newline, even the
     * last; for example "a\nb" becomes "1: a\n2: b\n".
     */
    public static String prependLineNumbers(String s) {
        BufferedReader r = new BufferedReader(new StringReader(s));
        StringBuffer sb = new StringBuffer();
        String line;
        int lineNumber = 1;
        while (true) {
            try {
                line = r.readLine();
                if (line == null) {
                    break;
                }
                sb.append(lineNumber + ": " + line + "\n");
            } catch (IOException e) {
            }
            lineNumber++;
        }
        return sb.toString();
    }

    /**
     * Makes text fit inside a JavaScript double-quoted literal: backslashes are doubled, quotes
     * get a backslash and newlines become the two characters \n. A backslash right before $ or @
     * is dropped as a template escape, so a\$b"c becomes a$b\"c.
     */
    private static String escapeString(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                if (i < s.length() - 1) {
                    char c2 = s.charAt(i + 1);
                    if (c2 == '$' || c2 == '@') {
                        continue;
                    }
                }
                sb.append('\\');
            }
            if (c == '"') {
                sb.append('\\');
            }
            if (c=='\n') {
                sb.append("\\n");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A character is escaped when an odd number of backslashes sits directly before it; with two
     * backslashes before $, the $ counts as unescaped.
     */
    private static boolean isEscaped(String s, int p) {
        boolean escaped = false;
        for (int i = p-1; i >= 0 && s.charAt(i) == '\\'; i--) {
            escaped = !escaped;
        }
        return escaped;
    }

    /**
     * Counts the unescaped double quotes to the left of p; an odd count means p sits inside a
     * string literal. Single quotes are not considered.
     */
    private static boolean isEscapedOrInQuote(String s, int p) {
        // Escape given
        if (isEscaped(s, p)) {
            return true;
        }
        // Surrounded on left by odd number of quotes
        boolean inQuote = false;
        for (int i = p-1; i >= 0; i--) {
            char c = s.charAt(i);
            if (c == '"' && !isEscaped(s, i)) {
                inQuote = !inQuote;
                continue;
            }
        }
        return inQuote;
    }

    private static String stripUnescapedVarDecs(String s) {
        int from = 0;
        while (true) {
            int pos = -1;
            int l = -1;
            pos = s.indexOf("@@", from);
            l = 2;
            int dollar = s.indexOf("$", from);
            if (pos < 0 || (dollar >= 0 && dollar < pos)) {
                pos = dollar;
                l = 1;
            }
            if (pos < 0) {
                return s;
            }
            // Escaped or quoted markers stay in place, and the search moves past them.
            if (isEscapedOrInQuote(s, pos)) {
                // left as it is; strip the markers after it
                from = pos + l;
                continue;
            }
            if (pos + l < s.length() && s.charAt(pos + l) == '!') {
                l++;
            }
            // The brace form needs a later "}", located from pos, and at least two characters
            // after the marker.
            if (pos + l + 2 < s.length() && s.charAt(pos + l) == '{') {
                int pos2 = s.indexOf("}", pos);
                s = s.substring(0, pos) + "(" + s.substring(pos + l + 1, pos2)
                    + ")" + s.substring(pos2 + 1);
            } else {
                s = s.substring(0, pos) + s.substring(pos + l);
            }
        }
    }

    /**
     * True when s starts with "#"+dt, contains both "(" and ")", and has only whitespace between
     * the name and the first "(". "#if ($a)" passes and "#iffy(x)" fails. Braced forms such as
     * "#{if}" never match.
     */
    private static boolean isDirectiveWithArguments(String s, String dt) {
        String fullDt = "#" + dt;
        if (!s.startsWith(fullDt)) {
            return false;
        }
        int p1 = s.indexOf("(");
        int p2 = s.lastIndexOf(")");
        if (p1 < 0 || p2 < 0) {
            return false;
        }
        if (s.subSequence(fullDt.length(), p1).toString().trim().length() > 0) {
            return false;
        }
        return true;
    }

    /**
     * Trace for "$!{user.name}": the marker goes, then "!" sets print, then the first and last
     * characters go, which yields "$pn(user.name);". $pn skips null values, while $p prints
     * whatever it gets.
     */
    private static String translateVariable(String s) {
        if (s.length() == 0) {
            return "";
        }
        if (s.startsWith("@@")) {
            s = s.substring(2);
        } else if (s.startsWith("$")) {
            s = s.substring(1);
        }
        boolean print = s.startsWith("!");
        if (print) {
            s = s.substring(1);
        }
        // Drops the first character without checking that it is "{".
        if (s.endsWith("}")) {
            s = s.substring(1, s.length() - 1);
        }
        s = stripUnescapedVarDecs(s);
        if (print) {
            return "$pn(" + s + ");";
        }
        return "$p(" + s + ");";
    }

    private static String translateDirective(String s, TranslationState ts) {
        if (s.equals("#end") || s.equals("#{end}")) {
            return ts.checkWithTranslateState("/*!end*/  };",
                    "/*!end*/  throw \"Unmatched #end directive\";};", "IF");
        }
        // Pops the IF of the branch before it and pushes a new one, so the whole chain leaves
        // exactly one IF for #end. substring(7) keeps the parentheses, giving for example "} else
        // if ( ($a > 1)) {". On mismatch the emitted "{" still gives #end a brace to close.
        if (isDirectiveWithArguments(s, "elseif")) {
            String js = ts.checkWithTranslateState(
                    "/*!elseif*/  } else if ("
                            + stripUnescapedVarDecs(s.substring(7)) + ") {",
                    "/*!elseif*/  throw \"Unmatched #elseif directive\";}; {",
                    "IF");
            ts.push("IF");
            return js;
        }
        if (s.equals("#else") || s.equals("#{else}")) {
            String js = ts.checkWithTranslateState("/*!else*/  } else {",
                    "/*!else*/  throw \"Unmatched #else directive\";}; {", "IF");
            ts.push("IF");
            return js;
        }
        if (s.equals("#break") || s.equals("#{break}")) {
            // A loop counts only if a FOREACH is reached before any OUTPUT or ESP block while
            // walking outward; otherwise the generated code throws.
            if (!ts.hasValidEnclosingLoop()) {
                return "/*!break*/  throw \"Break must be in an enclosing #foreach directive\";";
            }
            return "/*!break*/  break;";
        }
        if (s.equals("#continue") || s.equals("#{continue}")) {
            if (!ts.hasValidEnclosingLoop()) {
                return "/*!continue*/  throw \"Continue must be in an enclosing #foreach directive\";";
            }
            return "/*!continue*/  continue;";
        }

        // Do in correct order!
        if (isDirectiveWithArguments(s, "if")) {
            ts.push("IF");
            return "/*!if*/  if ("
                    + stripUnescapedVarDecs(s.substring(3)) + ") {";
        }
        if (isDirectiveWithArguments(s, "set")) {
            int p1 = s.indexOf("(");
            int p2 = s.lastIndexOf(")");
            if (p1 > 0 && p2 > 0) {
                String a = stripUnescapedVarDecs(s.substring(p1 + 1, p2));
                if (a.indexOf("=") < 0) {
                    return "/*!set*/   throw \"Missing = in set directive clause\";";
                }
                return "/*!set*/  var " + a + ";";
            }
        }
        // "#macro greet($who)" becomes "function $greet(who) {". The argument text keeps its own
        // ")" and the name needs a "(". MACRO stays open until a MACRO_DIRECTIVE_END part pops it.
        if (s.startsWith("#macro ")) {
            ts.push("MACRO");
            int p1 = s.indexOf("(");
            String macName = "$" + s.substring(6, p1).trim();
            String args = stripUnescapedVarDecs(s.substring(p1 + 1));
            if (args.startsWith(")")) {
                return "/*!macro*/  function " + macName + "(" + args + " {";
            }
            return "/*!macro*/  function " + macName + "(" + args + " {";
        }
        // The outer loop's foreach object is saved on $foreaches, and the finally emitted at
        // FOREACH_DIRECTIVE_END restores it, so nested loops each see their own foreach.
        if (isDirectiveWithArguments(s, "foreach")) {
            ts.push("FOREACH");
            int p1 = s.indexOf("(");
            int p2 = s.lastIndexOf(")");
            int pin = s.indexOf(" in ");
            if (p1 > 0 && p2 > 0 && pin > 0) {
                String a = stripUnescapedVarDecs(s.substring(p1 + 1, pin).trim());
                String b = stripUnescapedVarDecs(s.substring(pin + 4, p2));
                int pti = b.indexOf("..");
                // Range form: [start..end]
                if (pti >= 0 && b.startsWith("[") && b.endsWith("]")) {
                    String startV = b.substring(1, pti).trim();
                    String endV = b.substring(pti + 2, b.length() - 1).trim();
                    return "/*!foreach*/  $foreaches.push(foreach); foreach = new Object(); foreach.start = ("
                            + startV
                            + "); foreach.end = ("
                            + endV
                            + "); try { for (foreach.count=0, foreach.index=foreach.start; foreach.index<foreach.end; foreach.index++, foreach.count++) { "
                            + "if (foreach.count > " + FOREACH_LIMIT
                            + ") throw \"Too many iterations\"; var " + a
                            + " = foreach.index;";
                }
                // For an array the loop variable takes each element; for any other object it takes
                // each key from Object.keys, and foreach.value holds the matching property.
                return "/*!foreach*/  $foreaches.push(foreach); foreach = new Object(); foreach.values = ("
                        + b
                        + "); foreach.array = foreach.values; if (!Array.isArray(foreach.array)) foreach.array = Object.keys(foreach.values); try { for (foreach.count=0; foreach.count<foreach.array.length; foreach.count++) { foreach.key = foreach.array[foreach.count]; "
                        + "foreach.value = foreach.values[foreach.key]; var "
                        + a + " = foreach.key;";
            }
        }
        if (isDirectiveWithArguments(s, "include")) {
            int p1 = s.indexOf("(");
            int p2 = s.lastIndexOf(")");
            if (p1 > 0 && p2 > 0) {
                return "/*!include*/  xnctx.include("
                        + stripUnescapedVarDecs(s.substring(p1 + 1, p2)) + ");";
            }
        }
        // Any other directive is read as a macro call: "#greet($name)" becomes "$greet(name);",
        // and a ";" is added if missing.
        String ms = stripUnescapedVarDecs(s.substring(1));
        int p1 = ms.indexOf("(");
        if (p1 < 0) {
            return "throw \"Malformed macro call - missing brackets ()\";";
        }
        String macName = "$" + ms.substring(0, p1).trim();
        String rest = "(" + ms.substring(p1 + 1).trim();
        if (!rest.endsWith(";")) {
            rest = rest + ";";
        }
        return macName + rest;
    }

    /**
     * Builds an identifier as "$", then the text without quotes and with every non-letter,
     * non-digit turned into "$", then the absolute hash code. "a-b" gives "$a$b" followed by its
     * hash digits.
     */
    public static String getJSVariableFor(String s) {
        StringBuffer sb = new StringBuffer();
        sb.append("$");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                continue;
            }
            if (!Character.isLetterOrDigit(c)) {
                c = '$';
            }
            sb.append(c);
        }
        sb.append(Math.abs(s.hashCode()));
        return sb.toString();
    }

    /**
     * Tag names are matched on a copy with spaces removed. The path is taken from the original
     * text, after the first "=" and up to the last character, and is inserted unquoted as a
     * JavaScript expression. For <output file="out.txt"> this gives xnctx.openOutput("out.txt", N,
     * false), where N is the current output length; ESP passes true.
     */
    private static String translateXNMLTag(String s, TranslationState ts) {
        String sc = s.replace(" ", "");
        if (sc.startsWith("<outputfile=")) {
            ts.push("OUTPUT");
            int p = s.indexOf("=");
            if (p >= 0) {
                String path = s.substring(p + 1, s.length() - 1).trim();
                return "/*!output*/  xnctx.openOutput(" + path + ", "
                        + ts.sourceOutputPosition() + ", false);";
            }
        } else if (sc.equals("</output>")) {
            String closeJs = "/*!output_end*/  xnctx.closeOutput("
                    + ts.sourceOutputPosition() + ");";
            // On mismatch the close call still follows the throw.
            return ts.checkWithTranslateState(closeJs, "/*!output_end*/   throw \"Unmatched OUTPUT tag\"; "
                    + closeJs, "OUTPUT");
        } else if (sc.startsWith("<espfile=")) {
            ts.push("ESP");
            int p = s.indexOf("=");
            if (p >= 0) {
                String path = s.substring(p + 1, s.length() - 1).trim();
                return "/*!esp*/  xnctx.openOutput(" + path + ", "
                        + ts.sourceOutputPosition() + ", true);";
            }
        } else if (sc.equals("</esp>")) {
            String closeJs = "/*!esp_end*/  xnctx.closeOutput("
                    + ts.sourceOutputPosition() + ");";
            return ts.checkWithTranslateState(closeJs, "/*!esp_end*/   throw \"Unmatched ESP tag\"; "
                    + closeJs, "ESP");
        }
        // Unrecognised tags become a JavaScript comment holding the escaped tag text.
        return "/* UNKNOWN XNML TAG: " + escapeString(s) + "*/";
    }

    /**
     * Owns the JavaScript being built and a stack of the kinds of block still open.
     */
    static class TranslationState {

        private Stack blockStack = new Stack();
        private StringWriter writer = new StringWriter();

        /**
         * Read before the caller writes its own fragment, so this is the offset where that
         * fragment will begin.
         */
        int sourceOutputPosition() {
            return writer.getBuffer().length();
        }

        void writeJS(String s) {
            writer.write(s);
        }

        void push(String toPush) {
            blockStack.push(toPush);
        }

        boolean topStateEquals(String expected) {
            if (blockStack.size() == 0) {
                return false;
            }
            return expected.equals(blockStack.peek());
        }

        /**
         * Pops whenever the stack is non-empty, so a mismatched closer also discards the block it
         * did not match; an empty stack gives invalid.
         */
        String checkWithTranslateState(String valid, String invalid,
                String expected) {
            if (blockStack.size() <= 0 || !expected.equals(blockStack.pop())) {
                return invalid;
            }
            return valid;
        }

        /**
         * Walks from the innermost block outward; IF and MACRO entries are passed over.
         */
        boolean hasValidEnclosingLoop() {
            for (int i = blockStack.size() - 1; i >= 0; i--) {
                String state = (String) blockStack.get(i);
                if (state.equals("FOREACH")) {
                    return true;
                }
                if (state.equals("OUTPUT") || state.equals("ESP")) {
                    // We can't have this as the #foreach starts outside our output
                    return false;
                }
            }
            return false;
        }

        String jsOutput() {
            return writer.toString();
        }
    }

    /**
     * Translates a Mivitec script into JavaScript.
     *
     * @param sourceMivitec the String text to translate
     * @return the resulting JavaScript
     */
    public static String translate(CharSequence sourceMivitec) {
        String s;
        XNMLScriptParser parser = new XNMLScriptParser(sourceMivitec);
        TranslationState ts = new TranslationState();
        XNMLScriptParser.XNMLScriptPart[] parts = parser.getParts();
        // Prelude: an empty stack of saved loops, a starting foreach object, and $pn, which
        // forwards to $p unless its argument is strictly null (undefined is still passed on).
        ts.writeJS("$foreaches = []; foreach = {}; function $pn(arg) {if (!(arg===null)) $p(arg);}  ");
        for (int i = 0; i < parts.length; i++) {
            int t = parts[i].getType();
            boolean eol = parts[i].eol();
            // A continuation adds only a newline and skips the end-of-line handling below.
            if (t == XNMLScriptParser.CONTINUATION) {
                ts.writeJS("\n");
                continue;
            } else if (t == XNMLScriptParser.ORDINARY) {
                s = escapeString(parts[i].toString());
                // Text that holds nothing but whitespace and escaped newlines, such as blank lines
                // between directives, produces no output.
                if (s.replace("\\n", "").trim().length() > 0) {
                    ts.writeJS("$p(\"" + s + "\");");
                }
            } else if (t == XNMLScriptParser.QUOTED) {
                s = escapeString(parts[i].toString());
                if (s.length() > 0) {
                    ts.writeJS("$p(\"" + s + "\");");
                }
            } else if (t == XNMLScriptParser.VERBATIM) {
                // Verbatim text loses its #[[ and ]]# delimiters and is printed even when empty.
                s = parts[i].toString();
                if (s.startsWith("#[[")) {
                    s = s.substring(3);
                }
                if (s.endsWith("]]#")) {
                    s = s.substring(0, s.length() - 3);
                }
                ts.writeJS("$p(\"" + escapeString(s) + "\");");
            } else if (t == XNMLScriptParser.ESP) {
                // Code inside <% %> is copied unchanged into the JavaScript and takes no
                // end-of-line newline.
                s = parts[i].toString();
                if (s.startsWith("<%")) {
                    s = s.substring(2);
                }
                if (s.endsWith("%>")) {
                    s = s.substring(0, s.length() - 2);
                }
                ts.writeJS(s);
                continue;
            } else if (t == XNMLScriptParser.VARIABLE) {
                ts.writeJS(translateVariable(parts[i].toString()));
            } else if (t == XNMLScriptParser.DIRECTIVE) {
                ts.writeJS(translateDirective(parts[i].toString(), ts));
            } else if (t == XNMLScriptParser.MACRO_DIRECTIVE_END) {
                ts.writeJS(ts.checkWithTranslateState("/*!macro_end*/  };",
                        "/*!macro_end*/  throw \"Unmatched Macro End\";};",
                        "MACRO"));
            } else if (t == XNMLScriptParser.FOREACH_DIRECTIVE_END) {
                ts.writeJS(ts.checkWithTranslateState(
                        "/*!foreach_end*/  }} finally {foreach = $foreaches.pop();};",
                        "/*!foreach_end*/  }} finally {foreach = $foreaches.pop(); throw \"Unmatched Foreach Loop end\";};",
                        "FOREACH"));
            } else if (t == XNMLScriptParser.XNML_TAG) {
                ts.writeJS(translateXNMLTag(parts[i].toString(), ts));
            } else if (t == XNMLScriptParser.COMMENT) {
                // comments produce no output of their own
            } else {
                // Unknown part types leave a marker naming the type in the output.
                ts.writeJS("<<<< TYPE " + t + " >>>>>");
            }
            // Each source line ending also ends a line of JavaScript.
            if (eol) {
                ts.writeJS("\n");
            }
        }
        return ts.jsOutput();
    }
}
