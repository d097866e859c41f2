package org.mivitec.client;

import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Map;

import org.mivitec.html.OutsideInParser;

/**
 * Parser for the Mivitec Markup Language (NML).
 *  
 * NML is HTML with container and service tags added 
 * <p>
 * &lt;container src="<i>URI</i>" id="<i>name</i>" AUTOREFRESH="<i>timeout</i>"&gt;<br>
 * &lt;service src="<i>URI</i>" code="<i>name</i>" id="<i>name</i>" AUTOREFRESH="<i>timeout</i>"&gt;<br>
 * &lt;autorefresh=10s&gt;
 * <p>
 * The service and container tags are added to the target container, all other tags
 * are ignored by this parser.
 * 
 * */
public class NMLParser extends OutsideInParser {
	/** Attribute name for the id of a container or service. */
	public static final String ID = "id";
	
	/** Attribute name for the source URI of a container or service.<br>
	 * If this value is missing or blank no source URI is given to the new element.
	 * */
	public static final String SRC = "src";

	/** Code attribute giving the fully qualified name of the service class,
	 * required on service tags. A trailing ".class" is removed.
	 * */
	public static final String CODE = "code";
	
	/** Archive attribute listing archive paths separated by ';', resolved
	 * relative to the codebase. These are put on the class path before the codebase.
	 *  */
	public static final String ARCHIVE = "archive";
	
	/** Base path for the class loader, resolved relative to the content source
	 * or location of the target container.
	 *  */
	public static final String CODEBASE = "codebase";
		
	/** This value can be specified on any service or container and gives
	 * the refresh interval, parsed by parseAutoRefresh.
	 */
	public static final String AUTO_REFRESH = "autorefresh";
	
	public static final String CONTAINER = "container";
	
	public static final String SERVICE = "service";
	
	/**
	 * Presence alone marks a service as default; the value is ignored. Only the first such service
	 * in one parse is marked.
	 */
	public static final String IS_DEFAULT = "default";

	
	private Container target;  // the container that is the source of the NML
	private boolean foundDefaultService;
	
	/** Creates a parser for handling NML that uses the codebase
	 * defined for the given container.
	 * */
	public NMLParser(Container targetContainer) {
		target = targetContainer;
		foundDefaultService = false;		
	}
	
	/** converts a null, empty or whitespace-only string to null,
	 * otherwise returns the trimmed string */
	public static String nullIfEmpty(String str) {
		if (str == null)
			return null;
		str = str.trim();
		if (str.length() == 0)
			return null;
		return str;
	}

	/** Interprets the given string as a time interval 
	 * and returns the corresponding value in milliseconds.<br>
	 * The string should consist of a numeric part optionally followed by whitespace followed by
	 * a unit indicator, for example 5 s, 45 ms, 10 min, 2 h 4 d.<br>
	 * Any of the valid units can follow the numeric part as long as they start with their value
	 * character marker, whitespace is then ignored.<br>
	 * The time interval can also be written without any 'measure' and is then interpreted as milliseconds.
	 * 
	 * If the string can not be interpreted as a time interval one day in milliseconds is returned. 
	 * */
	public static long parseAutoRefresh(Object val) {
		// "10 min": the first non-digit is at index 2, amount 10, units "min", giving 600000. "ms"
		// is tested before "s" and "m" so milliseconds are not read as seconds or minutes. A null,
		// empty or negative value, a decimal such as "1.5s", or an unknown unit such as "5x" makes
		// parseLong throw, giving 86400000.
		try {
			String timeout = val.toString().trim();
			for (int i = 0; i < timeout.length(); ++i) {
				if (!Character.isDigit(timeout.charAt(i))) {
					// there is some units given
					long amount = Long.parseLong(timeout.substring(0, i).trim());
					String units = timeout.substring(i).trim();
					if (units.startsWith("ms"))
						return amount;
					if (units.startsWith("s"))
						return amount*1000;
					if (units.startsWith("m"))
						return amount*60*1000;
					if (units.startsWith("h"))
						return amount*60*60*1000;
					if (units.startsWith("d"))
						return amount*24*60*60*1000;
				}		
			}
		    return Long.parseLong(timeout);
		}
		catch (Exception e) {
			// one day in milliseconds
			return 24*60*60*1000;
		}		
	}
	
	private URLClassLoader createClassLoader(String codebaseSpec, String archiveSpec) throws Exception {
		codebaseSpec = nullIfEmpty(codebaseSpec);
		archiveSpec = nullIfEmpty(archiveSpec);

		URI topURI = target.getContentSource();
		if (topURI == null)
			topURI = target.getLocation();
		// Codebase is resolved against the content source, or the container location when there is
		// none.
		URI codebaseURI = codebaseSpec == null ? topURI : topURI.resolve(codebaseSpec);
		
		ArrayList paths = new ArrayList();		
		
		// put in all archives first
		if (archiveSpec != null) {			
			// "a.jar; ;lib/b.jar" yields two URLs. Blank entries are skipped.
			String[] parts = archiveSpec.split(";");
			for (int i = 0; i < parts.length; ++i) {
				// create a URL for all the files
				String trimmed = parts[i].trim();
				if (trimmed.length() == 0)
					continue;
				URL url = target.createRedirectedURI(codebaseURI.resolve(trimmed),true).toURL();
				paths.add(url);
			}
		}		
		// Without a codebase attribute the base directory itself is not on the class path, only
		// the listed archives.
		if (codebaseSpec != null) {
			// if a codebase has been specified put it after the specified archives
			URL u = target.createRedirectedURI(codebaseURI,true).toURL();
			paths.add(u);
		}
					
		URL[] pathURLs = new URL[paths.size()];
		paths.toArray(pathURLs);
		// The target's loader is the parent. With neither attribute the array is empty and every
		// lookup goes to the parent.
		return URLClassLoader.newInstance(pathURLs, target.getClassLoader());		
	}
	
	/** Handles the Mivitec container and service tags by adding them to the
	   target container, other tags are ignored here. 
	 */ 
	protected void handleTag(Object[] handlerData, CharSequence tagName, Map attrib, CharSequence text, int index, int start, int startContent, int endContent) {
		// Any failure, including URI syntax and class loader errors, is reported through
		// parseError for this tag rather than thrown.
		try {
		if (!CONTAINER.equals(tagName.toString()) && !SERVICE.equals(tagName.toString()))		
			return;  // process non-mivitec elements elsewhere
			
		String id = (String)attrib.get(ID);
		String srcSpec = (String)attrib.get(SRC);
		String codebase = (String)attrib.get(CODEBASE);
		String archive = (String)attrib.get(ARCHIVE);			
		long timeout = parseAutoRefresh(attrib.get(AUTO_REFRESH));
	
		URI srcURI = null;
		// A blank src is treated as absent.
		if (srcSpec != null && srcSpec.trim().length() > 0)
			srcURI = new URI(srcSpec.trim());
		
		URLClassLoader loader = createClassLoader(codebase, archive);
		// No content between the tags gives a null body.
		CharSequence body = (endContent > startContent) ? text.subSequence(startContent, endContent) : null;
		if (SERVICE.equals(tagName.toString())) {
			String code = (String)attrib.get(CODE);		
			code = nullIfEmpty(code);
			if (code == null)
				throw new Exception("CODE attribute is required on service tag");
			// Removes a trailing ".class" in any case. "a.b.Foo.CLASS" becomes "a.b.Foo".
			if (code.toLowerCase().endsWith(".class")) {
				code = code.substring(0, code.length() - 6);  
			}
			ServiceContainer subCon = target.addService(id, srcURI, code, body, loader, timeout);
			
			// process any default attribute
			if (!foundDefaultService) {
				Object isDefault = attrib.get(IS_DEFAULT);
				if (isDefault != null) {
					foundDefaultService = true;
					subCon.setDefault(true);
				}
			}			
	    }
		else {
			target.addChildContainer(id, srcURI, body, loader, timeout);
		}
		}
		catch (Exception e) {
			 parseError("Malformatted NML: " + e.toString(), text, index, e);			
		}
	}	
}
