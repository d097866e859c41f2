/*
 * Serves a page by running a JavaScript source through a javax.script engine and returning what
 * the script writes, wrapped in HTML tags. Each request gets a fresh SimpleScriptContext that
 * holds the global variables, then the request's query parameters, and a document object whose
 * write and writeln let page-style scripts produce output. The engine is created once in the
 * constructor and reused for every request. The main method is a standalone experiment, and the
 * handler never calls it.
 */
package org.mivitec.server;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

import org.mivitec.http.HTTPInputStream;
import org.mivitec.http.HTTPOutputStream;
import org.mivitec.http.HTTPRequestHandler;
import org.mivitec.http.HTTPUtils;

public class JavascriptPageHandler implements HTTPRequestHandler {
	protected String jsSource;
    protected ScriptEngine scriptEngine;
    protected Map globalVars;

	public JavascriptPageHandler(String jsSource, Map globalVars) {
		this.jsSource = jsSource; 
		this.globalVars = globalVars;
        ScriptEngineManager factory = new ScriptEngineManager();
        scriptEngine = factory.getEngineByName("javascript");
	}

	/**
	 * Puts each entry into engine scope as an Integer when the value parses as one, and as the
	 * String otherwise: "42" becomes 42, while "abc" stays "abc". Both casts sit outside the try,
	 * so a non-String key or value throws ClassCastException.
	 */
	private void addVarsToContext(SimpleScriptContext ctx, Map m) {
		for (Iterator i=m.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			String val = (String) m.get(key);
			try { ctx.setAttribute(key, Integer.valueOf(val), ScriptContext.ENGINE_SCOPE); }
			catch (Exception e) { ctx.setAttribute(key, val, ScriptContext.ENGINE_SCOPE); }
		}		
	}
	
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public boolean handleRequest(String path, HTTPInputStream req, HTTPOutputStream res) throws IOException {
		
        SimpleScriptContext ctx = new SimpleScriptContext();
        StringWriter stringWriter = new StringWriter();
        ctx.setWriter(stringWriter);
		addVarsToContext(ctx, globalVars);
        // Query parameters are added after the globals, so a parameter with the same name replaces
        // the global value for this request.
        addVarsToContext(ctx, HTTPUtils.getQueryParameters(req.getHeaders()));
        
        // on failure the exception itself becomes the page body
        Object ret;
        try {
	        scriptEngine.eval("var document = new Object(); "
	        		+ "document.write = function(s) { context.getWriter().write(String(s)); }; "
	        		+ "document.writeln = print", ctx);
	        scriptEngine.eval(jsSource, ctx);
	        ret = stringWriter.toString();
        } catch (Exception e) {
        	// The exception text is escaped, so a message containing "<script>" is shown as
        	// "&lt;script&gt;" and is not parsed as markup.
        	ret = escapeHtml(String.valueOf(e));
        }	
        
		// The status is OK and caching is disabled even when the script failed, and the method
		// reports every request as handled.
		res.configureAsOK();
		res.configureToPreventCaching();
		res.sendContent("<HTML>"+ret+"</HTML>");
        return true;
	}
	
	
	
	
	
	/**
	 * Runs scripts in two engines from one manager and calls a script function through Invocable.
	 * It then loads the class named Cliff from a jar and the working directory, using no parent
	 * class loader, and invokes its main method.
	 */
	public static void main(String[] args) throws Exception {
        ScriptEngineManager factory = new ScriptEngineManager();
        ScriptEngine engine = factory.getEngineByName("javascript");
        engine.getBindings(ScriptContext.GLOBAL_SCOPE).put("x", "My X");
        Object res = engine.eval("print('hello world  '+x)");
        System.out.println("Done "+res);
        
        
        
        ScriptEngine engine2 = factory.getEngineByName("javascript");
        engine2.eval("print('hello world  '+x)");
        engine2.eval(
                "function hello(name, value) { " +
                "print('Hello, ' + name+' and a value '+(value == null)); " +
                "}");
        Invocable invocable = (Invocable) engine2;
        invocable.invokeFunction("hello", "Scripting!!");
        
        
        System.out.println("\n\n\n"+new File("lib/js-14.jar").toURI().toURL());
        URLClassLoader cl = URLClassLoader.newInstance(
                                new URL[]{ 
                                		new File("lib/js-14.jar").toURI().toURL(),
                                		new File(System.getProperty("user.dir")).toURI().toURL()
                                },
                                null);
        URL url[] = cl.getURLs();
        for (int i=0; i < url.length; i++) {
        	System.out.println(">>>> "+url[i]);
        }
        
        Class c = cl.loadClass("Cliff");
        System.out.println(c);
        c.getMethod("main", new Class[] { new String[0].getClass() }).invoke(
        		c.newInstance(), new Object[] { new String[] { "dummy" } });
	}
}
