package org.mivitec.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*******************************************************************************
 * HTTPRequestHeaders provides methods for reading, writing and manipulating the
 * headers of an HTTP request.
 ******************************************************************************/

public class HTTPRequestHeaders extends HTTPHeaders
{ 
   /**
    * Codes returned by getMethod. Any main line that does not start with one of the four method
    * names maps to UNKNOWN.
    */
   public static final int UNKNOWN = -1, GET = 0, POST = 1, HEAD = 2, PUT = 3;

   /** Default Accept header value */
   public static final String DEFAULT_ACCEPT_STRING = 
      "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2";

   public HTTPRequestHeaders()
   { this (16, 8192); }
   
   public HTTPRequestHeaders (int initialCapacity, int maxSize)
   { super (initialCapacity, maxSize); }

   /**
    * A request line carries its version at the end, e.g. "GET /a HTTP/1.1", unlike a response
    * line, which starts with it.
    */
   public boolean isHTTP11()
   { return mainLine.endsWith("HTTP/1.1"); }
   
   /** Configures this request's main line to request the specified URL **/
   public void setRequestURL (String url)
   { mainLine = getMethodString() + " " + url + " HTTP/1.1"; }
     
   /** Reinitialize the headers for a GET request for the specified URL, adding headers
      for HTTP 1.1, keep alive, and the specified host. **/
   public void configureGetRequest (String host, String url)
   { configureRequest ("GET", host, url); }
   
   /** Reinitialize the headers for a POST request for the specified URL, adding headers
      for HTTP 1.1, keep alive, content type, and the specified host. It is the caller's
      responsibility to add the content length header. **/
   public void configurePostRequest (String host, String url)
   { configureRequest ("POST", host, url);
     // Content-Length is not set here; callers must add it once the content size is known.
     addHeader ("Content-Type", "application/octet-stream");
   }

   /** Reinitialize the headers for a HEAD request for the specified URL, adding headers
      for HTTP 1.1, keep alive, and the specified host. **/
   public void configureHeadRequest (String host, String url)
   { configureRequest ("HEAD", host, url); }

   /** Reinitialize the headers for a PUT request for the specified URL, adding headers
     * for HTTP 1.1, keep alive, content type, and the specified host.
     ***/
   public void configurePutRequest (String host, String url)
   { configureRequest ("PUT", host, url); 
     // As for POST, the caller must add the Content-Length header.
     addHeader ("Content-Type", "application/octet-stream");
   }


   /** Adds the default HTTP headers, plus an Accept header, to this request. **/
   public void addDefaultHeaders()
   { super.addDefaultHeaders();
     addHeader ("Accept", DEFAULT_ACCEPT_STRING); 
   }
   
   /**
    * clear() runs first, so every header set before this call is lost. The Accept header is
    * written here directly, not through addDefaultHeaders.
    */
   protected void configureRequest (String method, String host, String url)
   { clear();
     configure (method + " " + url + " HTTP/1.1", 
                new String[] {"Host", "Date", "Connection", "Accept"},
                new String[] {host, formatHTTPDate(), "keep-alive", 
                              DEFAULT_ACCEPT_STRING});
   }
   
   /** Returns this request's method string **/
   public String getMethodString()
   { int n = mainLine.indexOf(" ");
     // A main line with no space has no separate method, so an empty string is returned rather
     // than the whole line.
     if (n < 0) return "";
     return mainLine.substring (0, n);
   }

   /** Returns the HTTP method code for this request. The method code will be one 
        of {GET, POST, HEAD, PUT, UNKNOWN}. **/
   public int getMethod()
   { if (isHead()) return HEAD;
     // Each test is a prefix match on the main line, not a match on the whole method token.
     if (isGet()) return GET;
     if (isPost()) return POST;
     if (isPut()) return PUT;
     return UNKNOWN;
   }
   
   /** Returns true if this is a HEAD request ***/
   public boolean isHead()
   { return mainLine.startsWith ("HEAD"); }

   /** Returns true if this is a GET request ***/
   public boolean isGet()
   { return mainLine.startsWith ("GET"); }

   /** Returns true if this is a POST request ***/
   public boolean isPost()
   { return mainLine.startsWith ("POST"); }

   /** Returns true if this is a PUT request ***/
   public boolean isPut()
   { return mainLine.startsWith ("PUT"); }

   /** Returns true if the client expects a 100 Continue response, indicated by an 
        appropriate "Expect" header field. **/
   public boolean expectsContinueResponse()
   { return getHeaderValue ("Expect", "").startsWith ("100-continue"); }

   /** Get the value of the If-Modified-Since header, if present. **/
   public long getIfModifiedSinceTime()
   { return parseHTTPDate (getHeaderValue ("If-Modified-Since", null), -1L); }
   

   /**
    * Adds one case to the base class. When it gives no stream, a POST on a connection that will
    * close is read from the raw stream with a length of -1; anything else has no content.
    */
   public InputStream getContentStream (InputStream in) throws IOException
   { InputStream cin = super.getContentStream (in);
     if (cin != null) return cin;
     if (isPost() && closeConnection())
        return new UnchunkedContentStream (in, -1L);
     return null;
   }

   /** Returns this request's request URL (normally as it appears after the HTTP method 
        name on the request's main line). **/
   public String getRequestURL()
   { int sp = mainLine.indexOf(" ");
     // The URL is the text between the first and second spaces, e.g. "GET /a?b=1 HTTP/1.1" gives
     // "/a?b=1". Fewer than two spaces gives null.
     if (sp < 0) return null;
     sp = mainLine.indexOf(" ", sp + 1);
     if (sp < 0) return null;
     return mainLine.substring (mainLine.indexOf(" ")+1, sp).trim();
   }

   /** Returns the path component of this request's request URL, with any query
        string stripped off.  **/
   public String getRequestPath()
   { return stripQueryString (getRequestURL()); }

   /** Returns the file name component of this request's request URL. **/
   public String getRequestFile()
   { String p = getRequestPath();
     // A null request URL gives null here as well.
     if (p == null) return null;
     int n = p.lastIndexOf ("/");
     // With no slash the whole path is the file name. "/docs/index.html" gives "index.html", and a
     // path ending in "/" gives an empty string.
     if (n < 0) return p;
     return p.substring (n+1);
   }
   
   /** Returns the relative URL of this request. Depending on the HTTP method, the
        absolute URL contained the request line might not be a full URL including a 
        host and protocol specifier. To deal with varying HTTP implementations,
        this method looks for a full URL, strips off the host and protocol 
        parts, and returns the relative part. **/
   public String getRelativeURL()
   { String url = getRequestURL();
     if (url == null) return null;
     if (!url.startsWith ("http://")) return url;
     int n = url.indexOf ("/", 7);
     if (n < 0) return "/";
     return url.substring (n);
   }
   
   /** Returns the absolute URL of this request. Depending on the HTTP method, the
        absolute URL contained the request line might not be a full URL including a 
        host and protocol specifier. To deal with varying HTTP implementations,
        this method looks for a full URL, prefixes the URL with the HOST header if
        necesssary, and returns the URL with the form http://server-name/object-name. **/
   public String getAbsoluteURL()
   { String url = getRequestURL();
     if (url == null) return null;
     if (url.startsWith ("http://")) return url;
     String host = getHost();
     if (host != null) return "http://" + host + url;
     return url;
   }
   
   /** If this request contains a byte-ranges header, returns a long[2] in which the first
        entry is the first byte of the range and the second entry is the last byte of the 
        range. If the request's byte range field is absent or malformed, returns null. If 
        the last byte position is missing, -1 as returned in last byte position of the 
        range. **/
   public long[] extractByteRanges()
   { String v = getHeaderValue ("Range", null);
     // An absent Range header gives null, the same result as a malformed one.
     if (v == null) return null;
     return extractByteRanges (v);
   }
     
   /** Returns the request string from the specified url (the string after the ? in the 
        url), or null if the URL contains no ? character **/
   public String getQueryString()
   { return getQueryString (getRequestURL()); }
   
   /** Returns the request string from the specified url (the string after the ? in the 
        url), or null if the URL contains no ? character **/
   public static String getQueryString (String url)
   { if (url == null) return null;
     int n = url.indexOf ("?");
     // Everything after the first "?", possibly empty: "/a?x=1" gives "x=1".
     if (n >= 0) return url.substring (n+1);
     return null;
   }
   
   /** Returns a hashmap of all parameters on this request's query string, in which keys are
        query parameters and values are query parameter values. **/
   public HashMap getQueryParameters()
   { return getQueryParameters (getQueryString()); }

   /** Returns a hashmap of all parameters on this query string, in which keys are
        query parameters and values are query parameter values. **/
   public static HashMap getQueryParameters (String qStr)
   { HashMap map = new HashMap();
     // A null query string gives an empty map, never null.
     if (qStr == null) return map;
     // A leading "?" is tolerated, so the text after the path can be passed with or without it.
     if (qStr.startsWith ("?")) qStr = qStr.substring(1);
     String[] fields = qStr.split("&");
     for (int i=0; i<fields.length; i++)
     { int n = fields[i].indexOf ("=");
       // Fields without "=" are dropped. A repeated key keeps the last value, because put replaces
       // the earlier one.
       if (n >= 0) 
       { String key, value;
         // Both halves are decoded before the put, so a bad escape in either one drops the whole
         // pair.
         try
         { key = URLDecoder.decode (fields[i].substring (0, n), "UTF-8");
           value = URLDecoder.decode (fields[i].substring (n+1), "UTF-8");
           map.put (key, value);
         }
         catch (UnsupportedEncodingException e) { }
         catch (IllegalArgumentException e) { }   // a malformed escape: the field is skipped
       }
     }
     
     return map;
   }
   
   /** Returns a query string for the specified hashmap of query parameters **/
   public static String createQueryString (Map mp)
   { StringBuffer sb = new StringBuffer();
     // Each pair is followed by "&", including the last, and an empty map gives "". String.valueOf
     // turns a null value into "null". For example, {"a": "x y"} gives "a=x+y&".
     Iterator it = mp.keySet().iterator();
     while (it.hasNext())
     { Object k = it.next();
       // The one-argument URLEncoder.encode uses the platform default charset, while parsing above
       // decodes as UTF-8.
       String key = URLEncoder.encode (String.valueOf(k));
       String value = URLEncoder.encode (String.valueOf(mp.get(k)));
       sb.append (key);
       sb.append ("=");
       sb.append (value);
       sb.append ("&");
     }
     return sb.toString();
   }


   /** Returns a query string for the specified name/value pair **/
   public static String createQueryString (String key, String value)
   { return createQueryString (new String[] {key}, new String[] {value}); }

   /** Returns a query string for the specified arrays of parameter names and values**/
   public static String createQueryString (String[] key, String[] value)
   { if (key.length != value.length)
        throw new IllegalArgumentException 
           ("Key and value arrays must be the same length");
     
     // Same output form as the Map version: "k=v&" per pair, with a trailing "&".
     StringBuffer sb = new StringBuffer();
     for (int i=0; i<key.length; i++)
     { String k = URLEncoder.encode(key[i]);
       String v = URLEncoder.encode(value[i]);
       sb.append (k);
       sb.append ("=");
       sb.append (v);
       sb.append ("&");
     }
     return sb.toString();
   }

      
   /** Returns the path component of the specified URL, leaving off any query string **/
   public static String stripQueryString (String url)
   { if (url == null) return null;
     // The cut is at the first "?", so a "?" inside the query itself stays in the stripped part.
     int n = url.indexOf ("?");
     if (n < 0) return url;
     return url.substring (0, n);
   }
   
   
    /** Extract an HTTP byte range specifier from the specified string. Returns a long[2] 
      in which the first entry is the first byte of the range and the second entry is the 
      last byte of the range. If the byte range field is absent, malformed or a suffix range,
      returns null. 
      If the last byte position is missing, -1 as returned in last byte position of the 
      range. **/
   public static long[] extractByteRanges (String v)
   { try
     { long[] range = new long[] {0, -1};
       // Examples: "bytes=100-199" gives {100, 199}, "bytes=100-" gives {100, -1}, and
       // "bytes=-500" gives null.
       int n = v.indexOf ("bytes=");
       if (n < 0) return null;
       n += 6;
       int dash = v.indexOf ("-", n);
       // With no dash, indexOf returns -1 and substring throws; the catch below turns that into
       // null.
       String sFirst = v.substring (n, dash).trim();
       if (sFirst.length() == 0) return null;   // a suffix range (the last N bytes): the whole resource is sent
       range[0] = Long.parseLong (sFirst);
       // Only a single range is understood. A list such as "bytes=0-9,20-29" fails to parse the
       // end and yields null.
       if (dash + 1 < v.length())
          range[1] = Long.parseLong (v.substring (dash + 1).trim());
       // An inverted range such as "bytes=9-5" falls back to {0, -1}, the whole resource, rather
       // than null.
       if ((range[1] >= 0 && range[0] > range[1]) || range[0] < 0)
       { range[0] = 0;
         range[1] = -1;
       }
   
       return range;
     }
     catch (Exception e) { return null; }
   }
}
