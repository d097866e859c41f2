package org.mivitec.http;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.mivitec.util.Base64;

/** Various utility functions used when generating and parsing HTTP requests. <br> <br> Note: this is a
 * thread-local singleton: do not attempt to call the constructor directly. <br>&nbsp; */
public class HTTPUtils extends ThreadLocal {

    /** The ASCII charset. */
    public static final Charset ASCII = Charset.forName("US-ASCII");
    
    /** As a performance design step, used cached MessageDigest instance. */
    private MessageDigest md5;

    /** Used to format dates in the HTTP format. */
    private DateFormat httpDateFormat;

    /** The last date, represented as milliseconds since 1970, that was formatted. */
    private long lastFormattedTime;

    /** The formatted version of the last date that was formatted. */
    private String lastFormat;

    /** The fully qualified name of this host. */
    private static String cachedHostName = "localhost";
    static {
        // Canonical name lookup can fail on hosts without resolvable DNS. The code then falls back
        // to the IP address, and if both fail, "localhost" remains.
        try {
            cachedHostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Throwable t) {
            try {
                cachedHostName = InetAddress.getLocalHost().getHostAddress();
            } catch (Throwable t2) {
            }
        }
    }
    
    
    /** Allow for ThreadLocal usage. */
    static class LocalUtils extends ThreadLocal {
        @Override
        protected Object initialValue() {
            // Each thread gets its own instance because SimpleDateFormat and MessageDigest hold
            // mutable state and cannot be shared across threads.
            return new HTTPUtils();
        }
    }
    
    private static final ThreadLocal localUtils = new LocalUtils();
    
    /** Get this thread's HTTPUtils instance. */
    public static HTTPUtils getUtils() {
        // The cast always holds, since initialValue only ever returns an HTTPUtils.
        return (HTTPUtils) localUtils.get();
    }
    
    public HTTPUtils() {
        // US symbols keep day and month names in English whatever the default locale is, as HTTP
        // dates require.
        httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", DateFormatSymbols.getInstance(Locale.US));
        try {
            // Formatting in GMT makes the literal 'GMT' suffix in the pattern match the real
            // offset.
            httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        } catch (Exception e) {
            //ignore the errors.
        }
        // Seeds the cache, so calls within 500 ms of construction reuse this string.
        lastFormattedTime = System.currentTimeMillis();
        lastFormat = httpDateFormat.format(new Long(lastFormattedTime));
        try {
            // If md5 is unavailable, the field stays null and createETag catches the resulting
            // exception.
            md5 = MessageDigest.getInstance("md5");
        } catch (Exception e) {
            //ignore
        }
    }

    /** Create a new ETag (which is a usually an md5 hash) for the given data. */
    public String createETag(byte[] data) {
        try {
            // The digest is reused per thread, so leftover input must be cleared first.
            md5.reset();
            md5.update(data);
            return Base64.toBase64(md5.digest());
        } catch (Exception e) {
            //this should never happen.
        }
        // This is reached only when hashing throws, for example with a null digest, so every such
        // input gets the same tag.
        return "NOMD5";
    }

    /** Get this host's name. */
    public static String getThisHostName() {
        return cachedHostName;
    }

    /** Format the long into a RFC date string. */
    public String formatHTTPDate(long time) {
        // Earlier times are formatted fresh and do not replace the cache, so an out-of-order call
        // cannot move it backwards.
        if (time < lastFormattedTime) {
            //go back on the clock.
            return httpDateFormat.format(new Long(time));
        }
        // A time less than 500 ms after the cached one reuses its text. For example, cached at
        // 1000 ms, a call at 1499 ms returns the cached string.
        if (time < lastFormattedTime + 500) {
            //re-use the last formatted date if possible
            return lastFormat;
        }
        lastFormat = httpDateFormat.format(new Long(time));
        lastFormattedTime = time;
        return lastFormat;
    }

    /** Format the current time as a RFC date string. */
    public String formatHTTPDate() {
        return formatHTTPDate(System.currentTimeMillis());
    }

    /** Parse a HTTP formatted date into the corresponding time since epoch values. */
    public long parseHTTPDate(String d, long def) {
        try {
            // Surrounding whitespace is tolerated. A null, unparsable or odd-format value returns
            // def instead of throwing.
            return httpDateFormat.parse(d.trim()).getTime();
        } catch (Exception ex) {
            return def;
        }
    }

    /** Guess a reasonable MIME type from a filename. 
    */
    public static String guessMIMEType(String name) {
        // name must not be null, since nothing here catches that.
        String nameLower = name.toLowerCase();
        
        // An empty name or a trailing slash is treated as a directory index and served as HTML.
        if (nameLower.endsWith(".html") || nameLower.endsWith(".htm") ||nameLower.endsWith("/") || nameLower.length()==0) {
            return "text/html; charset=utf-8";
        } else if (nameLower.endsWith(".jpeg") || nameLower.endsWith(".jpg")) {
            return "image/jpg";
        } else if (nameLower.endsWith(".png")) {
            return "image/png";
        } else if (nameLower.endsWith(".gif")) {
            return "image/gif";
        } else if (nameLower.endsWith(".js")) {
            return "application/javascript; charset=utf-8";
        } else if (nameLower.endsWith(".css")) {
            return "text/css; charset=utf-8";
        } else if (nameLower.endsWith(".class")) {
            return "application/java-class";
        } else if (nameLower.endsWith(".jar")) {
            return "application/java-archive";
        } else if (nameLower.endsWith(".zip")) {
            return "application/zip";
        } else if (nameLower.endsWith(".iso") || nameLower.endsWith(".img")) {
            return "application/octet-stream";
        } else if (nameLower.endsWith(".tiff")) {
            return "image/tiff";
        } else if (nameLower.endsWith(".ico")) {
            return "image/x-icon";
        } else if (nameLower.endsWith(".jnlp")) {
            return "application/x-java-jnlp-file";
        } else if (nameLower.endsWith(".txt") || nameLower.endsWith(".java") || nameLower.endsWith(".c") || nameLower.endsWith(".cpp")) {
            return "text/plain; charset=utf-8";
        } else if (nameLower.endsWith(".xml")) {
            return "text/xml; charset=utf-8";
        } else if (nameLower.endsWith(".wmv")) {
            return "video/x-ms-wmv";
        } else if (nameLower.endsWith(".xpi")) {
            return "application/x-xpinstall";
        }
        try {
            // Extensions not listed above fall back to the JDK file name map. Lookup errors are
            // swallowed.
            String type = URLConnection.getFileNameMap().getContentTypeFor(nameLower);
            if (type != null && type.length() > 0) return type;
        } catch (Exception e) {
            //do nothing
        }
        return "application/octet-stream";
    }

    /** Print the given headers to System.out. */
    public static void print(HTTPHeaders headers) {
        print(System.out, headers);
    }

    /** Print the given headers to the given PrintStream. */
    public static void print(PrintStream out, HTTPHeaders headers) {
        // Writes the header block in wire form: main line, one "key: value" line per header, each
        // ending in CRLF.
        out.print(headers.getMainLine());
        out.print("\r\n");

        String[] keys = headers.getHeaderKeys();
        for (int i = 0; i < keys.length; i++) {
            out.print(keys[i]);
            out.print(": ");
            out.print(headers.getHeader(keys[i]));
            out.print("\r\n");
        }
        // The empty CRLF line ends the header section.
        out.print("\r\n");
        out.flush();
    }

    /** Find and return the two numeric ranges. Returns null if none can be found.
     * return[0] = starting byte
     * return[1] = ending byte. Can be -1 if end of file.
    */
    public static long[] extractByteRanges(String rangeString) {
        try {
            long ranges[] = new long[2];
            if (rangeString == null) {
                return null;
            }
            int q = rangeString.indexOf("bytes=");
            if (q < 0) {
                return null;
            }
            int qe = q + 6;
            // With no "-", qf is -1 and substring throws, so the method returns null.
            int qf = rangeString.indexOf("-", qe);
            ranges[0] = 0;
            ranges[1] = -1;
            // For "bytes=100-199", rs is "100" and the end parsed below is 199. Both ends are
            // inclusive.
            String rs = rangeString.substring(qe, qf).trim();
            if (rs.length() > 0) {
                ranges[0] = Long.parseLong(rs);
            } else {
                return null; // a suffix range (last N bytes) needs the length, so the whole is served
            }
            // "bytes=100-" leaves the end at -1, meaning through the end of the data.
            if (qf + 1 < rangeString.length()) {
                // A multi-range value such as "bytes=0-5,10-20" fails to parse "5,10-20" and
                // yields null.
                ranges[1] = Long.parseLong(rangeString.substring(qf + 1).trim());
            }
            // A reversed range such as "bytes=9-3" becomes the whole {0, -1} rather than null.
            // Callers still see a non-null range.
            if ((ranges[1] >= 0 && ranges[0] > ranges[1]) || ranges[0] < 0) {
                ranges[0] = 0;
                ranges[1] = -1;
            }
            return ranges;
        } catch (Exception e) {
            //ignore
        }
        return null;
    }

    /** Given a URL, extract the query part from the URL and return the query.
    * i.e. "/path/info.html?a=b&c=d" would return "a=b&c=d"  */
    public static String getQuery(String url) {
        int q = url.indexOf("?");
        // Null means there is no "?". A trailing "?" gives "" instead.
        if (q < 0) return null;
        return url.substring(q + 1);
    }

    /** Given a URL, extract the path part from the URL and return the path.
    * i.e. "http://host.example/path/info.html?a=b&c=d" would return "path/info.html".
    * "/path/info.html?a=b&c=d" would return "path/info.html".
     */
    public static String getPath(String url) {
        // Only the plain http scheme is stripped. A relative URL keeps its leading slash; only the
        // stripped absolute form loses it.
        if (url.startsWith("http://")) {
            int q = url.indexOf("/", 7);
            if (q < 0) q = 6;
            url = url.substring(q + 1);
        }
        // The query is cut before the fragment. A "#" inside the query is then already gone.
        int q = url.indexOf("?");
        if (q >= 0) {
            url = url.substring(0, q);
        }
        q = url.indexOf("#");
        if (q >= 0) {
            url = url.substring(0, q);
        }
        return url;
    }

    /** Extract query-string parameters as a key-value pair map.  The HTTP headers found in the request must be valid.
     */
    public static HashMap getQueryParameters(HTTPHeaders headers) {
        return getQueryParameters(getQuery(HTTPInputStream.getRequestURL(headers.getMainLine())));
    }

    /** Extract query-string parameters as a key-value pair map. The "?" in the query is optional.
    * Parameters are key-value pairs separated by "=", with multiple keys separated by "&".
    * For example, if the query string is "foo=bar&bar=foo", the query key "foo" would map to "bar" and
    * the query key "bar" would map to "foo".
    */
    public static HashMap getQueryParameters(String query) {
        HashMap pairs = new HashMap();
        if (query == null) {
            return pairs;
        }
        // A leading "?" is optional.
        if (query.startsWith("?")) {
            query = query.substring(1);
        }
        String p[] = query.split("&");
        for (int i = 0; i < p.length; i++) {
            int q = p[i].indexOf("=");
            // A bare key without "=" is skipped. For example, "flag&a=1" yields only a.
            if (q < 0) {
                continue;
            }
            try {
                // The split is at the first "=", so "a=b=c" maps a to "b=c". A repeated key keeps
                // the last value. URLDecoder turns "+" into a space.
                pairs.put(URLDecoder.decode(p[i].substring(0, q), "UTF-8"), URLDecoder.decode(p[i].substring(q + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                //ignored: UTF-8 is always supported
            } catch (IllegalArgumentException e) {
                //malformed escape: the pair is skipped
            }
        }
        return pairs;
    }
}
