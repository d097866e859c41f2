package org.mivitec.xnml;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.mivitec.store.DataStore;
import org.mivitec.tools.ImageGenerator;

/**
 * The XNMLExecutor executes an XNML application starting with a specified file
 * and returns the generated output as a Map of page names to page contents.
 * 
 */
public class XNMLExecutor {

	// Ask Rhino for its highest optimisation level
	static {
		// Set when the class loads, before any constructor asks for the engine.
		System.setProperty("rhino.opt.level", "9");
	}

	/**
	 * Create new XNMLExecutor
	 */
	public XNMLExecutor(DataStore data) {
		inputData = data;

		// Returns null when no engine named "javascript" is available.
		scriptEngine = new ScriptEngineManager().getEngineByName("javascript");
	}

	/**
	 * Execute the XNML application
	 * 
	 * @param rootFileName
	 *            the name of the root file in the XNML source the app
	 * @return a Map of each output page's name to the contents generated for the
	 *         source given starting with the specified root file name
	 */
	public Map execute(String rootFileName) throws Exception {
		ExecutionContext ec = new ExecutionContext(rootFileName, "compile_output.txt");
		ec.generateStaticOutputs();
		return ec.outputData;
	}

	private DataStore inputData;
	private ScriptEngine scriptEngine;

	/**
	 * All context needed for executing an XNML app
	 */
	public class ExecutionContext {

		/** Represents a single output page */
		class PageOutput {

			/**
			 * Construct a new PageOutput with a placeholder JS Src that throws when run,
			 * and cloned locals
			 */
			PageOutput(String name, ScriptContext locals, boolean esp) {
				this.name = name;
				this.esp = esp;
				this.locals = locals;
				// We throw this error here to show us that the JavaScript wasn't set (a bug).
				jsSrc = "throw \"No JS Source set for page output '" + name + "'\";";
			}

			/**
			 * Generate all output for this page
			 */
			String generateOutput() throws Exception {

				// Cloned so variables set while running the page stay out of the snapshot taken at
				// openOutput. The copy is shallow: objects held in bindings are shared.
				ScriptContext c = cloneScriptContext(this.locals);
				StringWriter w = new StringWriter();
				// Errors and normal output both end up in the page text.
				c.setErrorWriter(w);
				c.setWriter(w);

				try {
					c.setAttribute("req", "Hello  " + this.name,
							ScriptContext.ENGINE_SCOPE);

					// Only one writer per thread is kept. Deregistering removes the entry rather
					// than restoring an earlier one, so this must not run while a page opened by
					// openOutput is still capturing on the same thread.
					outputWriter.registerWriterForThread(w);
					scriptEngine.eval(this.jsSrc, c);
				}
				finally {
					outputWriter.deregisterWriterForThread();
				}

				return w.toString();
			}

			String name;
			boolean esp;
			String jsSrc;
			ScriptContext locals;
			StringWriter output = new StringWriter();
		}

		/**
		 * Construct a new ExecutionContext and run the specified root file in it.
		 * Call generateStaticOutputs() afterwards to produce the page outputs.
		 * 
		 * @param rootFileName
		 *            the name of the root file in the XNML source the ExecutionContext
		 * @param tempOutputFile
		 *            name of a temp output file (not used)
		 * @throws Exception
		 *             if an error occurs
		 */
		ExecutionContext(String rootFileName, String tempOutputFile) throws Exception {

			// Made absolute so baseDir is never null. new File("app.xnml").getParentFile() is
			// null, but the absolute form yields the working directory.
			File rootFile = new File(rootFileName).getAbsoluteFile();
			baseDir = rootFile.getParentFile();

			localContext = new SimpleScriptContext();

			// Writes go to the StringWriter the current thread registered, otherwise to the
			// default buffer.
			localContext.setWriter(outputWriter);
			localContext.setAttribute("xnctx", this, ScriptContext.ENGINE_SCOPE);

			localContext.setAttribute("xanadu", this, ScriptContext.ENGINE_SCOPE);

			// Bound before the setup eval, which reads images and replaces it with a merged script
			// object.
			localContext.setAttribute("images", new ImageProcessor(),
					ScriptContext.ENGINE_SCOPE);

			this.pageSourceStart = -1;
			this.currentOutputPage = null;

			// $p prints without a newline; images.* offers ImageProcessor's load/save
			// and ImageGenerator's static operations
			scriptEngine
					.eval("$p = function(s) {context.getWriter().write(String(s));}; req={}; resp={};"
							+ " images = Object.bindProperties(Object.bindProperties({}, images),"
							+ " Java.type('org.mivitec.tools.ImageGenerator'));", localContext);

			// The setup eval above must stay before this include so the root scripts already see
			// $p, req, resp and the merged images object. Object.bindProperties and Java.type are
			// engine extensions, not standard JavaScript. The bare name works because loadResource
			// resolves against baseDir.
			include(rootFile.getName());

		}

		/**
		 * Generate all the static file output for this ExecutionContext.
		 * 
		 * @throws Exception
		 *             if an error occurs
		 */
		void generateStaticOutputs() throws Exception {
			for (String key : (Set<String>) this.outputs.keySet()) {
				PageOutput page = (PageOutput) outputs.get(key);
				if (page == null) {
					throw new Exception("Unknown output file: " + key);
				}

				// esp pages rerun their saved JS slice now; other pages use the text captured
				// while the root file ran. outputs keeps insertion order, so outputData lists
				// pages in opening order.
				this.outputData.put(key, page.esp ? page.generateOutput() : page.output.toString());
			}

		}

		/**
		 * Open an output page (called by XNML generated JS Code). A page that is
		 * still open is discarded.
		 * 
		 * @param name
		 *            name of the output page to start
		 * @param start
		 *            zero-indexed position in the JS Src at which the ouput code
		 *            begins
		 */
		public void openOutput(String name, Number start, Boolean esp)
				throws Exception {

			// Opening a page while one is open drops the old page from outputs. Its capture writer
			// is replaced by the registration below.
			if (this.currentOutputPage != null) {
				this.outputs.remove(this.currentOutputPage.name);
			}

			this.pageSourceStart = start.intValue();

			// Snapshot of the variables at this point. An esp page reruns its code later against
			// these values.
			ScriptContext c = cloneScriptContext(this.localContext);

			this.currentOutputPage = new PageOutput(name, c, esp);
			this.outputs.put(name, this.currentOutputPage);
			outputWriter.registerWriterForThread(this.currentOutputPage.output);
		}

		/**
		 * Close an output page
		 * 
		 * @param end
		 *            zero-indexed position in the JS Src at which the ouput code
		 *            finishes
		 * @throws IllegalStateException
		 *             if there is no page being generated
		 */
		public void closeOutput(Number end) {
			if (this.currentOutputPage == null) {
				throw new IllegalStateException(
						"No current output page open (missing opening XNML tag?)");
			}

			// Positions refer to the translated source of the file being included right now, so
			// closeOutput must be called from inside that include. With an empty stack, peek
			// throws EmptyStackException.
			String jsSource = (String) this.jsSourceStack.peek();
			// Example: for source "a;b;c;" with start 0 and end 3, start is 1 and finish is
			// lastIndexOf(";", 8) = 5, so jsSrc becomes "b;c;". The slice runs from after the
			// first ';' at or past the opening position, through the last ';' at or before end +
			// 5.
			int start = jsSource.indexOf(";", this.pageSourceStart);
			int finish = jsSource.lastIndexOf(";", end.intValue() + 5);

			if (start < 0 || finish < 0)
				throw new IllegalStateException("Invalid JS source positions for output");

			this.currentOutputPage.jsSrc = jsSource.substring(start + 1, finish + 1);

			outputWriter.deregisterWriterForThread();
			this.currentOutputPage = null;
		}

		/**
		 * Load the file with the specified name
		 * 
		 * @param fileName
		 *            name of the file, relative to the root file's folder
		 * @return the source read from file
		 * @throws IOException
		 */
		public String loadResource(String fileName) throws Exception {
			// Relative to the root file's folder and decoded as UTF-8. A missing file throws
			// NoSuchFileException.
			return new String(java.nio.file.Files.readAllBytes(new File(baseDir, fileName).toPath()), "UTF-8");
		}

		/**
		 * Include the file with the specified file name. This allows files to be
		 * included from scriptlets. The included file will be parsed and corresponding
		 * JavaScript executed in the context it is included from.
		 * 
		 * @param fileName
		 *            name of the file to be included
		 * @throws IOException
		 *             if the file could not be read
		 */
		public boolean include(String fileName) throws Exception {

			// Skip files that are currently being included (recursive includes)
			if (this.includedFiles.contains(fileName)) {
				return false;
			}

			// Names are removed again in finally, so a file can be included again once its earlier
			// include has finished. Names are compared as given, so "a.xnml" and "./a.xnml" count
			// as different files.
			this.includedFiles.add(fileName);

			String script = null;

			// Saved so that after a nested include, engine error messages name the including file
			// again.
			String oldName = (String) localContext.getAttribute(ScriptEngine.FILENAME);

			script = loadResource(fileName);

			String fileLowerCase = fileName.toLowerCase();

			// Only .nml and .xnml files, in any letter case, are translated; anything else runs as
			// plain JavaScript.
			if (fileLowerCase.endsWith(".nml") || fileLowerCase.endsWith(".xnml")) {
				script = XNMLScriptTranslator.translate(script);
			}

			// Pushed before eval so closeOutput slices positions out of the translated text, not
			// the raw file.
			this.jsSourceStack.push(script);

			localContext.setAttribute(ScriptEngine.FILENAME, fileName, ScriptContext.ENGINE_SCOPE);

			try {
				scriptEngine.eval(script, this.localContext);
				return true;
			}
			finally {
				// Also runs when eval throws, so a failed include leaves no stale name or source
				// behind.
				this.includedFiles.remove(fileName);
				this.jsSourceStack.pop();
				if (oldName != null) {
					localContext.setAttribute(ScriptEngine.FILENAME, oldName, ScriptContext.ENGINE_SCOPE);
				}
			}
		}

		/**
		 * Routes output by calling thread. Threads with no registered writer write into
		 * defaultWriter.
		 */
		class ThreadSpecificWriter extends java.io.Writer {
			HashMap threadMap;
			StringWriter defaultWriter;

			ThreadSpecificWriter() {
				this.threadMap = new HashMap();
				this.defaultWriter = new StringWriter();
			}

			String getDefaultOutput() {
				return this.defaultWriter.toString();
			}

			void registerWriterForThread(StringWriter writer) {
				synchronized (threadMap) {
					threadMap.put(Thread.currentThread(), writer);
				}
			}

			void deregisterWriterForThread() {
				synchronized (threadMap) {
					threadMap.remove(Thread.currentThread());
				}
			}

			/**
			 * No-ops, so closing or flushing through a script context never ends a capture.
			 */
			public void close() throws IOException {
			}

			public void flush() throws IOException {
			}

			public void write(char[] cbuf) throws IOException {
				if (cbuf == null)
					return;
				write(cbuf, 0, cbuf.length);
			}

			/**
			 * Writer's other write methods funnel into this one. Only the lookup is locked; each
			 * thread then writes to its own buffer.
			 */
			public void write(char[] cbuf, int off, int len) throws IOException {
				StringWriter tw = null;
				synchronized (this.threadMap) {
					tw = (java.io.StringWriter) this.threadMap.get(Thread
							.currentThread());
					if (tw == null) {
						tw = defaultWriter;
					}
				}
				tw.write(cbuf, off, len);
			}
		}

		SimpleScriptContext localContext;
		File baseDir;

		LinkedHashMap outputs = new LinkedHashMap();
		HashSet includedFiles = new HashSet();
		Stack jsSourceStack = new Stack();
		ThreadSpecificWriter outputWriter = new ThreadSpecificWriter();
		int pageSourceStart;
		PageOutput currentOutputPage;
		LinkedHashMap outputData = new LinkedHashMap(); // page name -> generated output

		/**
		 * Inner class which provides image loading and saving to scripts
		 * 
		 */
		public class ImageProcessor {

			/**
			 * Load an image from file
			 * 
			 * @param fileName
			 *          name of the image file
			 * @return BufferedImage
			 */
			public BufferedImage load(String fileName) throws Exception {
				// Image paths resolve against the root file's folder, as in loadResource.
				return ImageGenerator.load(new File(baseDir, fileName).getPath());
			}

			public void save(BufferedImage image, String fileName) throws Exception {
				ImageGenerator.save(image, new File(baseDir, fileName).getPath());
			}

		}
	}

	/*
	 * printAllVars(ScriptContext context) lets you print out all
	 * variables that are currently defined in a context (meant for debugging);
	 */

	@SuppressWarnings("unused")
	private static void printAllVars(ScriptContext context) {
		System.out.println(" ---- Context Vars ---- ");
		for (int scope : context.getScopes()) {
			@SuppressWarnings("rawtypes")
			Bindings bindings = context.getBindings(scope);
			if (bindings == null)
				continue;
			boolean engineScope = ScriptContext.ENGINE_SCOPE == scope;
			boolean globalScope = ScriptContext.GLOBAL_SCOPE == scope;
			System.out.println("SCOPE " + scope + "  " +
					"Global(" + globalScope + ")" +
					" Engine(" + engineScope + ")");
			for (Object key : bindings.keySet()) {
				System.out.println("  " + key + "  =  " + bindings.get(key));
			}
		}
		System.out.println("\n");
	}

	/*
	 * cloneScriptContext(ScriptContext src) creates a new ScriptContext in which
	 * the bindings of every scope (e.g. Engine, Global etc) are copied into new
	 * Bindings objects, so evaluating in the clone doesn't change the variables
	 * of the original context.
	 */

	private static ScriptContext cloneScriptContext(ScriptContext src) {
		// Only scopes present in src are copied, and values are copied by reference. Reader and
		// writer are not copied, so callers set their own writer.
		SimpleScriptContext clone = new SimpleScriptContext();
		clone.setReader(new java.io.StringReader("----"));
		for (int scope : src.getScopes()) {
			Bindings srcBindings = src.getBindings(scope);
			if (srcBindings == null)
				continue;
			SimpleBindings newBindings = new SimpleBindings();
			clone.setBindings(newBindings, scope);
			for (Object key : srcBindings.keySet()) {
				newBindings.put((String) key, srcBindings.get(key));
			}
		}

		return clone;
	}
}
