/*
 * Serves pages rendered from a SimpleContent template, loaded either from a named resource or from
 * a file. For each GET it builds a variable map from the request, fills gaps from the defaults,
 * lets subclasses adjust the map through checkVariables and renders the result. A file template is
 * reloaded when the file's modification time changes, but the file is checked at most once every
 * MOD_TIME_CHECK milliseconds. The volatile fields let request threads see a generator swapped in
 * by another thread. HEAD requests get headers only, with an approximate length.
 */
package org.mivitec.http.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.mivitec.html.SimpleContent;
import org.mivitec.http.HTTPHeaders;
import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPRequestHeaders;
import org.mivitec.http.HTTPResponse;
import org.mivitec.http.HTTPResponseHeaders;

public class DynamicPageHandler extends AbstractHTTPRequestHandler {
	/**
	 * Minimum gap in milliseconds between two file checks: a check 10000 ms after the last one
	 * returns at once, while one 31000 ms after it reads the file's modification time.
	 */
	public static final long MOD_TIME_CHECK = 30000;
	public static final String QUERY_STRING = "queryString";
	/**
	 * Used both as the header name read from the request and as the key for its encoded value.
	 */
	public static final String USER_AGENT = "user-agent";
	/**
	 * Null for resource templates, which makes checkForTemplateUpdates return at once, so they are
	 * never reloaded.
	 */
	private File srcFile; // contains the template file from which the
	// contentGenerator was built
	private int cacheSeconds; // number of seconds to cache the page
	private String mimeType; // mime type to set
	private String templateResourceName; // name of the template resource
	/**
	 * Set only by the resource constructor from the raw template bytes; handleRequest passes it on
	 * only when cacheSeconds is above zero.
	 */
	private String eTag; // eTag is the hash of the template contents
	/**
	 * Maps variable names to String values; setDefaultValueFor removes an entry instead of storing
	 * a null value.
	 */
	private HashMap defaultVariables; // variables that have default values
	private boolean extractValuesFromQuery; // flag to determine
	// if values should be extracted from the query
	private volatile long lastModified; // last modified; modified when the
	// contents are changed
	private volatile long lastChecked; // last checked; modified whenever the
	// contents are checked for re-validity
	private volatile SimpleContent contentGenerator; // object to create the
	// content

	public DynamicPageHandler(String templateResourceName) throws IOException {
		this(templateResourceName, 0);
	}

	public DynamicPageHandler(String templateResourceName, int cacheSeconds)
		throws IOException {
		this(
			templateResourceName,
			HTTPHeaders.guessMIMEType(templateResourceName),
			cacheSeconds);
	}

	public DynamicPageHandler(String templateResourceName, String mimeType)
		throws IOException {
		this(templateResourceName, mimeType, 0);
	}

	/**
	 * Reads the whole resource, decodes it with the platform default charset and records the
	 * creation time as the modification time.
	 */
	public DynamicPageHandler(
		String templateResourceName,
		String mimeType,
		int cacheSeconds)
		throws IOException {
		super();
		this.mimeType = mimeType;
		this.templateResourceName = templateResourceName;
		this.cacheSeconds = cacheSeconds;
		srcFile = null;
		lastModified = System.currentTimeMillis();
		byte[] template = loadDataFromResource(templateResourceName);
		contentGenerator = new SimpleContent(new String(template));
		defaultVariables = new HashMap();
		eTag = HTTPHeaders.createETag(template);
		extractValuesFromQuery = false;
	}

	public DynamicPageHandler(File srcFile) throws IOException {
		this(srcFile, 0);
	}

	public DynamicPageHandler(File srcFile, int cacheSeconds)
		throws IOException {
		// Stores the file's own modification time for later comparison and sets lastChecked to
		// now, so the first reload check waits the full interval.
		super();
		this.srcFile = srcFile;
		this.mimeType = HTTPHeaders.guessMIMEType(srcFile.getName());
		this.cacheSeconds = cacheSeconds;
		templateResourceName = null;
		lastModified = srcFile.lastModified();
		lastChecked = System.currentTimeMillis();

		byte[] template = loadDataFromStream(new FileInputStream(srcFile));
		contentGenerator = new SimpleContent(new String(template));
		defaultVariables = new HashMap();
		// dont bother with cacheing
		extractValuesFromQuery = false;
	}

	public int getCacheSeconds() {
		return cacheSeconds;
	}

	public void setCacheSeconds(int cacheSeconds) {
		this.cacheSeconds = cacheSeconds;
	}

	/**
	 * Runs a reload check first, so the returned time can reflect a file changed since the last
	 * request.
	 */
	public long getTemplateLastModified() {
		checkForTemplateUpdates();
		return lastModified;
	}

	public String getDefaultValueFor(String name) {
		return (String) defaultVariables.get(name);
	}

	public void setDefaultValueFor(String name, String value) {
		if (value == null)
			defaultVariables.remove(name);
		else
			defaultVariables.put(name, value);
	}

	public void setExtractValuesFromQuery(boolean val) {
		extractValuesFromQuery = val;
	}

	public boolean getExtractValuesFromQuery() {
		return extractValuesFromQuery;
	}

	/**
	 * When extraction is on, copies every query parameter and escapes the String values; other
	 * value types pass through unchanged. Example: a=<b> gives a value of &lt;b&gt;.
	 */
	protected Map getInstanceVariables(HTTPRequestHeaders requestHeaders) {
		HashMap instanceVariables = null;
		if (extractValuesFromQuery) {
			instanceVariables = new HashMap();
			HashMap queryParameters = requestHeaders.getQueryParameters();
			for (Iterator it = queryParameters.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				Object value = entry.getValue();
				if (value instanceof String)
					value = escapeMarkup((String) value);
				instanceVariables.put(entry.getKey(), value);
			}
		} else {
			instanceVariables = new HashMap();
		}
		String queryString = requestHeaders.getQueryString();
		// A missing or blank query becomes "", so the key is always present. A query a=1 becomes
		// "?a=1", escaped as markup.
		if (queryString != null && queryString.trim().length() > 0)
			instanceVariables.put(QUERY_STRING, escapeMarkup("?" + queryString));
		else
			instanceVariables.put(QUERY_STRING, "");
		// A missing header gives "unknown". Single-argument URLEncoder.encode uses the platform
		// default encoding, so "Mozilla/5.0 (X)" becomes "Mozilla%2F5.0+%28X%29".
		instanceVariables.put(
			USER_AGENT,
			URLEncoder.encode(requestHeaders.getHeaderValue(USER_AGENT, "unknown")));
		return instanceVariables;
	}

	/**
	 * Replaces the five markup characters with entities, so a<"b" becomes a&lt;&quot;b&quot;.
	 * Value must not be null.
	 */
	private static String escapeMarkup(String value) {
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Called after defaults are merged and before rendering; subclasses may change the map in
	 * place.
	 */
	protected void checkVariables(Map instanceVariables, HTTPRequestHeaders headers) {
		// hook for subclasses
	}

	/**
	 * Synchronized so that only one thread reloads at a time. Any difference in modification time
	 * triggers a reload, including an older one. If the read fails, the old generator and
	 * lastModified stay in place, so the next check retries.
	 */
	protected synchronized void checkForTemplateUpdates() {
		if (srcFile == null)
			return;
		long currTime = System.currentTimeMillis();
		if (currTime - lastChecked < MOD_TIME_CHECK)
			return;
		// Updated before the file is read, so a failed reload also waits the full interval before
		// the next try.
		lastChecked = currTime;
		if (srcFile.lastModified() == lastModified)
			return;
		try {
			byte[] template = loadDataFromStream(new FileInputStream(srcFile));
			contentGenerator = new SimpleContent(new String(template));
			lastModified = srcFile.lastModified();
		} catch (Exception ex) {
			// keep the previous template
		}
	}

	public void handleRequest(InetAddress addr, HTTPRequest request, HTTPResponse response)
		throws IOException {
		HTTPRequestHeaders requestHeaders = request.getHeaders();
		HTTPResponseHeaders headers = response.getHeaders();
		headers.configureAsOK();
		headers.setContentType(mimeType);
		// Zero or negative cacheSeconds sends headers that prevent caching.
		if (cacheSeconds <= 0)
			headers.configureHeadersToPreventCaching();
		else
			headers.configureCacheControlHeaders(eTag, cacheSeconds);
		if (requestHeaders.isHead()) {
			// No variables are built and nothing is rendered, so the length comes from the
			// generator's estimate.
			headers.addContentLengthHeaders(contentGenerator.getApproximateSize(), false);
			response.sendResponseHeaders();
		} else {
			// Query-derived values, queryString and user-agent take precedence over defaults with
			// the same key.
			Map instanceVariables = getInstanceVariables(requestHeaders);
			// defaults only fill the values the request does not give
			for (Iterator it = defaultVariables.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				if (!instanceVariables.containsKey(entry.getKey()))
					instanceVariables.put(entry.getKey(), entry.getValue());
			}
			checkVariables(instanceVariables, requestHeaders);
			// The reload check runs just before rendering, so this request already uses a template
			// changed on disk.
			checkForTemplateUpdates();
			response.sendResponse(contentGenerator.createContent(instanceVariables));
		}
	}

}
