package org.mivitec.html;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

/**
 * A utility for producing HTML pages from a comprehensive XML file.
 */

public class ContentEngine {    
    
    /**
     * Tag and attribute names recognised in the source XML by TopLevelHandler.
     */
    public static final String ID = "id";    
    public static final String DIR = "dir";
    public static final String INCLUDE = "include";
    public static final String FILE = "file";
    public static final String VARIABLES = "variables";
    public static final String NO_TEMPLATES = "notemplates";
    public static final String TEMPLATE = "template";
    public static final String IMAGES = "images";
    public static final String OUTPUT = "output";
    public static final String COPYDIR = "copydir";
    public static final String FROM = "from";
    public static final String TO = "to";
    
    private File workingDir;
    private File outputDir;
    /**
     * Both maps are shared by the main file and every included file. A later definition with the
     * same key replaces the earlier one.
     */
    private HashMap variables = new HashMap();
    private HashMap templates = new HashMap();
    private ScriptEngine scriptEngine;
    private boolean ignoreImages = false;
    
    public ContentEngine() throws Exception {
        // Get the JavaScript engine, that is used for evaluating embedded
        // equations.
        ScriptEngineManager mgr = new ScriptEngineManager();
        // If no JavaScript engine is available this is null; eval then throws inside
        // variableSubsitution, which is caught and leaves the expression text in place.
        scriptEngine = mgr.getEngineByName("javascript");
    }
    
    /**
     * Values that parse as integers are bound as Integer so scripts do arithmetic. With n=5,
     * ${n+1} gives 6 rather than 51. Entries added later override earlier ones of the same name.
     */
    private void addVarsToContext(SimpleScriptContext context, Map vars) {
        for(Iterator iter = vars.keySet().iterator(); iter.hasNext(); ) {
            String key = (String) iter.next();
            String val = (String) vars.get(key);
            try {
            	context.setAttribute(key, Integer.valueOf(val), ScriptContext.ENGINE_SCOPE);
            }
            catch(Exception e) {
            	context.setAttribute(key, val, ScriptContext.ENGINE_SCOPE);                
            }            
        }        
    }
    
    /**
     * Substitutes embedded variables of the form ${varName} using only the
     * globally defined variables.
     */
    StringBuffer variableSubsitution(StringBuffer sb) {
        return variableSubsitution(sb, null);
    }
    
    /**
     * This method substitutes all of the text in the string buffer that
     * matches any variable names with the variable's value.
     *
     * This applies to embedded variables of the form ${varName}.
     *	
     * The process is repeated until nothing more is substituted, to allow
     * variables to be defined in terms of other variables.
     *
     * A missing closing bracket is reported with an IllegalStateException.
     *
     * If varName is not a defined variable it is evaluated as an expression
     * by the JavaScript engine; if that fails, the varName string is output
     * without the surrounding ${ and }.
     * Strings defined in the variables section may be enclosed in single or
     * double quotation marks; these marks are stripped out when substituted.
     */
    StringBuffer variableSubsitution(StringBuffer sb, Map extraVars) {
        // A fresh context per call keeps template arguments from one expansion out of the next.
        SimpleScriptContext context = new SimpleScriptContext();
        addVarsToContext(context, variables);
        if(extraVars != null) {
            addVarsToContext(context, extraVars);
        }
        // A status variable - flag set to true if we changed anything
        // in the string buffer.
        // We'll keep going over the buffer until nothing was changed.
	      for(;;) {
	          boolean didSubstitute = false;            
	          for(int offset = 0; ;) {
	              int varStart = sb.indexOf("${", offset);
	              if(varStart < 0) break;
	              int varEnd = sb.indexOf("}", varStart);
	              if(varEnd < 0) {
                    // The error message quotes at most ten characters starting at the ${.
                    String code = sb.substring(varStart,
                        Math.min(varStart +  10, sb.length()));
                    throw new IllegalStateException("Missing closing bracket"+
                        " near '" + code + "'");
                }
                String name = sb.substring(varStart + 2, varEnd);
                // Only the global variables are looked up directly; extra variables such as
                // template arguments are reached only through the script context.
                String value = (String) variables.get(name);
                if(value == null) {
                    try {
                    	Object result = scriptEngine.eval(name, context);
                    	value = result.toString();
                        
                        // See if we can round off by a hairs width
                        if(result instanceof java.lang.Number) {
                            java.lang.Number r = (java.lang.Number) result;
                            // intValue truncates toward zero, so only results a hair beyond an
                            // integer are shortened. 6.0 or 3.0000004 become 6 or 3, while 2.5
                            // stays 2.5.
                            if(Math.abs(r.intValue() - r.doubleValue()) < 0.000001) {
                                value = "" + r.intValue();
                            }
                        }
                    }
                    catch(Exception e) {
                    // Something wrong with evaluating.  Instead of
                    // substituting the variable we leave the reference
                    // there, along with a warning.
                        System.out.println("Warning: could not compute" +
                            " expression '" + name + "'"+
                            " leaving literal in place");
                        // The expression text replaces ${...} without its delimiters, so a failed
                        // expression is not retried on the next pass.
                        value = name;
                    }
                }                            
                else {
                    // This handles the case where a variable is defined in
                    // terms of itself - leave the string alone.
                    if(value.trim().equals(sb.substring(varStart, varEnd+1))) {
                        offset = varEnd;
                        continue;
                    }      
										//Take care of case where string variable needs to be output.
										if(value.startsWith("\"")||value.startsWith("'"))
										{
											// 'abc' or "abc" become abc. A value with only a
											// leading quote loses just that first character.
											int i = value.length();
											if(value.endsWith("\"")||value.endsWith("'")) i=i-1;
											value=value.substring(1,i);
										}
                }
                
                // Substitute the value of the variable
                sb = sb.replace(varStart, varEnd+1, value);
                // Any substitution forces another full pass, so values that contain further ${...}
                // references are resolved in turn.
                didSubstitute = true;
                
                // Next parse should start where this one finished. That
                // way we reperform substitution of the variable if
                // required.
                offset =  varEnd;
            }
        
            // Finish if no more variables were resolved
        	if(!didSubstitute) break;
		}	
		return sb;
    }
    
    /**
     * One expander per template id. Its args map is cleared and refilled on each expansion.
     */
    class TemplateExpander extends OutsideInParser {
                
        String name;
        HashMap args;
        CharSequence rawTemplate;
        
        TemplateExpander(String name, CharSequence body) {
            this.name = name;
            rawTemplate = body;
            args = new HashMap();
        }
        
        /**
         * Replaces all matches of <key/> with the corresponding entry from
         * the arguments. <name/> (the template's own id) is a special case
         * that is replaced by the content between the tags that caused the
         * expansion to happen.
         */
        public CharSequence expandTemplate(Map vars, CharSequence content) {
            // Attributes of the tag that invoked the template become arguments.
            args.clear();
            args.putAll(vars);
            
            StringBuffer sb = new StringBuffer(rawTemplate);
            
            // <name/> is a special case
            if(sb.indexOf("<"+name+"/>") >= 0) {
                 args.put(name, content);
            }            
            // Any other tags are handled like arguments; however they
            // may be nested inside the body.
            else parseXML(content);
            
            for(Iterator iter = args.keySet().iterator(); iter.hasNext(); ) {
                String key = (String) iter.next();
                String val = args.get(key).toString();
                
                String target = "<" + key + "/>";
                for(int offset = 0; ;) {
                    int ix = sb.indexOf(target, offset);
                    if(ix < 0) break;
                    sb.replace(ix, ix + target.length(), val);
                    // Skipping past the inserted value stops a value containing its own
                    // placeholder from being replaced again.
                    offset = ix + val.length();
                }
            }
            
            // ${...} references in the template are resolved after placeholders, with the
            // arguments visible to the script engine.
            return variableSubsitution(sb, args);
        }
        
        /**
         * Picks up any nested tags within the template.
         */
        protected void handleTag(Object[] tagPath, CharSequence tagName,
            Map attributes, CharSequence text,
            int startStartTag, int startEndTag, int startBody, int endBody) {
            
            args.put(tagName, text.subSequence(startBody, endBody).
                toString());
        }
    }

    /**
     * Rewrites the body of one output tag, expanding templates one level per parse.
     */
    class OutputHandler extends OutsideInParser {
        
        String source;
        String outputTag;
        StringBuffer buffer;
        String srcFileName;
        int lineNumber;
        
        boolean noTemplates;
        boolean didExpand;
        
        OutputHandler(String tag, String srcFileName, int lineNumber,
				String body, boolean ignoreTemplates) {
            source = body;
            noTemplates = ignoreTemplates;
            this.lineNumber = lineNumber;
            this.srcFileName = srcFileName;
            outputTag = tag;
        }
        
        String expandAndSubstitute() {
            try {
                StringBuffer raw = new StringBuffer(source);
                
                // Keep going over the buffer expanding templates until no
                // more expansion is achievable.
                // We'll put a limit of ten attempts - if we are not able to
                // resolve all tags in this time, we'll assume there is a
                // problem.
                int count = 0;
                // Template output may itself contain template tags, so each pass reparses the
                // previous result. After ten passes that still expanded something, the output is
                // rejected.
                while(count++ < 10) {
                    buffer = new StringBuffer();
                    parseXML(raw);
		    raw = buffer;
                    if(!didExpand) break;
                    didExpand = false;
                }
                
                if(didExpand) throw new Exception("Failed to resolve "+
                    "templates in output tag '" + outputTag + "'");
                
                return variableSubsitution(raw, null).toString();
            }catch(Exception e) {
                // Reports the source file and the line of the output tag, keeping the cause.
                throw new IllegalStateException(e.getMessage() + " ["
                    + srcFileName +" line " + lineNumber + "]", e);
            }
        }
        
        protected void handleTag(Object[] tagPath, CharSequence tagName,
            Map attributes, CharSequence text,
            int startStartTag, int startEndTag, int startBody, int endBody) {
            
            TemplateExpander template = (TemplateExpander) templates.get(
                tagName);
            // With the notemplates attribute, tags are copied verbatim but their bodies are still
            // scanned.
            if(template != null && !noTemplates) {
                didExpand = true;
                
                // Expand the template for this particular tag.
               	CharSequence tagContent = template.expandTemplate(
                    attributes, text.subSequence(startBody, endBody));
                
                buffer.append(tagContent);
                
            }
            else {
                // Append the raw tag, with any child templates expanded
                buffer.append(text.subSequence(startStartTag, startBody));
                
                // No template, search for others in the body of the tag
                super.handleTag(tagPath, tagName, attributes, text,
                    startStartTag, startEndTag, startBody, endBody);
                buffer.append(text.subSequence(endBody, startEndTag));
            } 
        }
        
        
        // Any regular text here, simply append to the buffer        
        protected void handleXMLBodyText(Object[] tags, CharSequence text,
            int startText, int endText) {
                buffer.append(text.subSequence(startText, endText));
        }
        
        protected void handleNonXMLText(Object[] tags, CharSequence text,
                int start, int end) {
            buffer.append(text.subSequence(start, end));
        }
}
    
  /**
   * Handles the top-level tags in document order, so variables and templates must come before the
   * output tags that use them.
   */
  class TopLevelHandler extends OutsideInParser {
        String sourceFileName;
        
        TopLevelHandler(String sourceFileName) {
            this.sourceFileName = sourceFileName;
        }
        
        /**
         * Included files share the variables and templates of the main file. Their paths,
         * including nested includes, resolve against the main source's directory.
         */
        private void handleInclude(Map attributes, CharSequence text, int startTag) {
            String file = (String) attributes.get(FILE);
            if(file == null || file.length() == 0) {
                parseError("No file specified to include", text, startTag);
            }
            
            String contents = null;
            try {
                contents = loadFile(new File(workingDir, file));
            }
            catch(Exception e) {
                 parseError("Could not read file '" + file + "'", text,
                    startTag, e);
            }

            TopLevelHandler helper = new TopLevelHandler(file);
            helper.parseXML(contents);
        }
        
        private void handleVariables(CharSequence text, int startTag,
            int startBody, int endBody)
        {
            String val = text.subSequence(startBody, endBody).toString();
            
            Properties props = new Properties();
            try {
                props.load(new StringReader(val));            
            }
            catch(Exception e) {
                parseError("Could not parse variable definition", text, startTag, e);
            }
            
            // Properties syntax, one key=value per line. Values are stored raw and substituted
            // only when used.
            variables.putAll(props);
        }
        
        private void handleImages(Map attributes, CharSequence text, int startTag,
            int endTag, int startBody, int endBody) {
        	// If set to ignore images - we won't process at all here
        	if(ignoreImages) return;
            
            // Directory to save images into relative to the output dir
            String subDir = (String) attributes.get(DIR);
            
            // Determine the output directory for any generated images
            File outDir = outputDir;
            if(subDir != null) {
                outDir = new File(outputDir, subDir);
                // mkdir creates only the last directory level.
                if(! outDir.exists() || ! outDir.isDirectory()) 
                    outDir.mkdir();
            }
            
            Map images = null;
            try {                
                // Perform any variable substitution first
                String process = text.subSequence(startBody, endBody).toString();
                // Only the global variables are substituted here.
                process = variableSubsitution(new StringBuffer(process)).
                        toString();
                images = ImageGenerator.generateImages(process);
            }
            catch(Exception e) {
                parseError("Could not parse image definitions", text,
                    startTag, e);
            }
            
            try {
                for(Iterator iter = images.keySet().iterator();
                        iter.hasNext(); ) {
                    // Names without a dot are skipped. An unsupported extension stops the
                    // remaining images from being written.
                    String name = ((String) iter.next()).trim();
                    int ix = name.indexOf(".");
                    if(ix < 0) continue;
                    BufferedImage image = (BufferedImage) images.get(name);
                    String kind = name.substring(ix + 1);
                    if(kind.equalsIgnoreCase("PNG")) {
                        ImageIO.write(image, "PNG", new File(outDir, name));
                    }
                    else if(kind.equalsIgnoreCase("JPG")) {
                        // ImageIO.write returns false instead of throwing when no writer accepts
                        // the image, so JPG is checked explicitly.
                        if(!ImageIO.write(image, "JPG", new File(outDir, name)))
                            throw new IOException("Cannot save image '" + name + "' - no JPG writer for its colours");
                    }
                    else if(kind.equalsIgnoreCase("GIF")) {
                        ImageIO.write(image, "GIF", new File(outDir, name));
                    }
                    else throw new IOException("Cannot save image '" + name +
                        "' - unsupported format " + kind);
                }
            }
            catch(Exception e) {
                parseError("Failed to output images", text, endTag, e);
            }
        }
        
        private void handleTemplate(Map attributes, CharSequence text,
            int startTag, int endTag, int startBody, int endBody) {
            String id = (String) attributes.get(ID);
            if(id == null || id.length() == 0) {
                parseError("Template does not have a valid ID", text,
                    startTag);
            }
            
            // The template body is stored as raw text and expanded later
            // wherever the template is used.
            TemplateExpander expander = new TemplateExpander(id,
                text.subSequence(startBody, endBody));
            // A later template with the same id replaces the earlier one, but only for output tags
            // that follow it.
            templates.put(id, expander);
        }
        
        private void handleOutput(Map attributes, CharSequence text,
            int startTag, int endTag, int startBody, int endBody) {
             String targetFile = (String) attributes.get(FILE);
            if(targetFile == null || targetFile.length() == 0) {
                 parseError("Output tag has no 'file' attribute (for saving the result)",
		     text, startTag);
            }           
            
            // The file name may use ${...} with global variables defined earlier in the document.
            targetFile = variableSubsitution(new StringBuffer(targetFile)).
                    toString();
            // The full opening tag names the output in error messages.
            CharSequence delims = text.subSequence(startTag, startBody);
            
            // Have to do it OUTSIDE the catch, because we need to use this
            // even if it fails - it gives the user a bit of context to the source
            // of the problem.
            String contents = text.subSequence(startBody, endBody).toString();
            int lineNumber = getLineNumberFor(text, startTag);
            try {
                // Presence alone switches templates off; the attribute's value is ignored.
                boolean ignoreTemplates = (attributes.get(NO_TEMPLATES) != 
                    null);
                OutputHandler helper = new OutputHandler(delims.toString(),
                    sourceFileName, lineNumber, contents, ignoreTemplates);                        
                contents = helper.expandAndSubstitute();
                
                // Ok - ready to write to the file                
                File out = new File(outputDir, targetFile);
                if(out.isDirectory()) throw new Exception("Output file is a directory!");
                // targetFile may contain subdirectories, which are created under the output
                // directory.
                out.getParentFile().mkdirs();
                FileWriter fw = new FileWriter(out);
                fw.write(contents);
                fw.close();
		System.out.println("Writing output file: " + targetFile);
            }
            catch(Exception e) {
                parseError("Failed to output to file '"+ targetFile + "'", text,
                    startTag, e);
            }
        }
        
        private void copyFiles(File src, File dst, String suffix, boolean recurse,
				CharSequence text,
				int startTag
				) {
					// Mirrors src into dst, recursing into subdirectories only when asked.
					// Existing destination files are deleted first. A missing or unreadable src
					// lists as null and copies nothing.
					byte []buffer = new byte[10240];
					try {
						if(!dst.exists() || !dst.isDirectory()) {
                            dst.mkdirs();
                        }
						File [] files = src.listFiles();
						if(files == null) return;
						for(int i=0; i<files.length; ++i) {
							File srcFile = files[i];
							if(srcFile.isDirectory()) {
								if(!recurse) continue;
								// Recursive copy in this case
								copyFiles(srcFile, new File(dst, srcFile.getName()), suffix, recurse, text, startTag);
								continue;
							}
							// Only handle the file if the suffix matches
							// or if the suffix is null
							if(suffix != null && !srcFile.getName().toLowerCase().endsWith(suffix)) {
								continue;
							}
							File dstFile = new File(dst, srcFile.getName());
							if(dstFile.exists()) dstFile.delete();
							FileInputStream in = new FileInputStream(srcFile);
							FileOutputStream out = new FileOutputStream(dstFile);
                            for(;;) {
                                int size = in.read(buffer);
								if(size < 0) break;
								out.write(buffer, 0, size);
							}
							in.close();
							out.close();
						}
					}
					catch(Exception e) {
            parseError("Failed to copy files from '"+ src +"' to '"+ dst+"':  "+e.getMessage(), text,
							startTag, e);
					}
				}
        
        private void handleCopydir(Map attributes, CharSequence text,
            int startTag) {
            String fromDir = (String) attributes.get(FROM);
            String toDir = (String) attributes.get(TO);
            if(!toDir.endsWith("/")) toDir += "/";
            String suffix = null;
            if(fromDir.indexOf("*.") >= 0) {
                // First see if the suffix matches if so we'll ignore the '*'
                // and instead use the suffix
                int lastSlash = fromDir.lastIndexOf("/");
                int wildcard = fromDir.indexOf("*.", Math.max(0, lastSlash));
                if(wildcard >= 0) {
                    suffix = fromDir.substring(wildcard + 1).toLowerCase();
                    fromDir = fromDir.substring(0, lastSlash+1);
                }
            }
           
            fromDir = fromDir.trim();
            if(fromDir.length() >= 0 && !fromDir.endsWith("/")) fromDir += "/";            
            
            // Copy all of the files into this directory
            File dst = new File(outputDir, toDir);
            File src = new File(workingDir, fromDir);
            // Only "true", in any case, enables recursion; a missing attribute means false.
            boolean recurse = Boolean.parseBoolean((String)attributes.get("recursive"));
            if(suffix != null){
                System.out.println("Copying From " + src.getAbsolutePath()+"*"+suffix + " to " +
						dst.getAbsolutePath());
            } else {
                System.out.println("Copying From " + src.getAbsolutePath()+"*.*" + " to " +
						dst.getAbsolutePath());
            }
            copyFiles(src, dst, suffix, recurse, text, startTag);
        }
        
        
        
        /**
         * Tags other than these are ignored along with their bodies.
         */
        protected void handleTag(Object[] tagPath, CharSequence tagName,
			Map attributes, CharSequence text,
			int startStartTag, int startEndTag, int startBody, int endBody) {
			if(tagName.equals(INCLUDE)) {
				handleInclude(attributes, text, startStartTag);
			}
			else if(tagName.equals(VARIABLES)) {
				handleVariables(text, startStartTag, startBody, endBody); 
			}
			else if(tagName.equals(IMAGES)) {
				handleImages(attributes, text, startStartTag, startEndTag, startBody, endBody); 
			}
			else if(tagName.equals(TEMPLATE)) {
				handleTemplate(attributes, text, startStartTag, startEndTag, startBody, endBody);
			}
			else if(tagName.equals(OUTPUT)) {
				handleOutput(attributes, text, startStartTag, startEndTag, startBody, endBody);
			}
			else if(tagName.equals(COPYDIR)) {
				handleCopydir(attributes, text, startStartTag);
			}
		}
    }
    
    /**
     * Loads a file from disk and returns it as a string.
     */
    public String loadFile(File file) throws IOException {        
        InputStream in = new FileInputStream(file);        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        byte []buffer = new byte[1024];
        for(;;) {            
            int size = in.read(buffer);
            if(size < 0) break;
            
            out.write(buffer, 0, size);
        }
        
        in.close();
        
        // Bytes are decoded with the platform default charset.
        return new String(out.toByteArray());
    }
    
    /**
     * Parses a document and generates content files from the appropriate tags.
     */
    public synchronized void generateContent(File source, File output) throws IOException {
        generateContent(source, output, false);
    }
    
    /**
     * Parses a document and generates content files from the appropriate tags.
     */
    public synchronized void generateContent(File source, File output, boolean turnOffImages) throws IOException {       
        // Canonical paths make the working-directory comparison below match despite relative paths
        // or links.
        outputDir=output.getCanonicalFile().getAbsoluteFile();
        
        if(! output.exists()) {
            throw new IOException("Output directory " + output + " does not exist");
        }
        
        if(! source.exists()) {
            throw new IOException("Source file " + source + " does not exist");
        }
        
        ignoreImages = turnOffImages;
        File f = source.getCanonicalFile().getAbsoluteFile();
        // Includes and copydir sources resolve against the source file's directory.
        workingDir =f.getCanonicalFile().getParentFile();
        
        // Prevent the working dir from being the same as the output dir - this
        // will cause confusion.
        if(workingDir.getCanonicalPath().equals(output.getCanonicalPath())) {
            throw new IOException("Working directory (parent of source XML) cannot be the same " +
                "as the output directory"); 
        }
        
        String contents = loadFile(f);        
        TopLevelHandler helper = new TopLevelHandler(f.getName());        
        helper.parseXML(contents);
    }
    
    public static void main(String []args) throws Exception {
        if(args.length < 2) {
            System.out.println("USAGE <src XML> <outputDir>");
            return;
        }
        
        boolean turnOffImages = false;
        
        // -noimages may appear anywhere, but the source and output must be the first two
        // arguments.
        for(int i=0; i<args.length; ++i){
            if("-noimages".equals(args[i])){
                turnOffImages = true;
            }
        }
        
        // Sure we want this thread to take closer to a back seat to the gui
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        
        ContentEngine gen = new ContentEngine();
        gen.generateContent(new File(args[0]), new File(args[1]), turnOffImages);
    }
}
