package org.mivitec.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*******************************************************************************
 * HTTPResponseHeaders provide methods for reading, writing and manipulating the
 * headers of an HTTP response. It also defines HTTP response codes.
 ******************************************************************************/
public class HTTPResponseHeaders extends HTTPHeaders {
   /**
    * Codes placed in the main line by configure.
    */
   public static final int HTTP_OK = 200, HTTP_PARTIAL_CONTENT = 206,
         HTTP_CONTINUE = 100, HTTP_NO_CONTENT = 204, HTTP_SEE_OTHER = 303,
         HTTP_NOT_MODIFIED = 304, HTTP_NOT_FOUND = 404, HTTP_FORBIDDEN = 403,
         HTTP_TOO_LARGE = 413, HTTP_NOT_ALLOWED = 405, HTTP_SERVER_ERROR = 500,
         HTTP_SERVICE_UNAVAILABLE = 503, HTTP_GATEWAY_TIMEOUT = 504;

   private static final String CONTINUE_LINE = "HTTP/1.1 100 Continue";

   public HTTPResponseHeaders() {
      this(16, 8192);
   }

   /**
    * Allocates a new HTTPResponseHeaders object with the specified initial
    * capacity, and the specified maximum storage limit.
    * 
    * @param initialCapacity
    *           the initial storage capacity for headers
    * @param maxSize
    *           the maximum expected size of the headers, in bytes.
    */
   public HTTPResponseHeaders(int initialCapacity, int maxSize) {
      super(initialCapacity, maxSize);
   }

   public boolean isHTTP11() {
      // A response line starts with its version, unlike a request line, which ends with it.
      return mainLine.startsWith("HTTP/1.1");
   }

   /** Converts this response to HTTP 1.0. */
   public void convertToHTTP10() {
      if (isHTTP11()) {
         // substring(8) keeps everything after "HTTP/1.1", e.g. "HTTP/1.1 200 OK" becomes
         // "HTTP/1.0 200 OK". Transfer-Encoding goes because chunked coding is HTTP 1.1 only.
         mainLine = "HTTP/1.0" + mainLine.substring(8);
         deleteHeader("Transfer-Encoding");
      }
   }

   /** Returns true if this is a response to an Expect: 100 header */
   public boolean isContinueResponse() {
      // Only an HTTP 1.1 main line with code 100 counts.
      return mainLine.startsWith("HTTP/1.1 100");
   }

   /** Returns this response's response code */
   public int getResponseCode() {
      try {
         // The code occupies characters 9 to 11, as in "HTTP/1.1 200 OK". A short or non-numeric
         // main line gives -1.
         return Integer.parseInt(mainLine.substring(9, 12).trim());
      } catch (Exception e) {
         return -1;
      }
   }

   /** Returns this response's response message */
   public String getResponseMessage() {
      // Everything from character 12 on: "HTTP/1.1 404 Not Found" gives "Not Found".
      return mainLine.substring(12).trim();
   }

   /**
    * Reinitialize the headers as a 100 Continue response.
    */
   public void configureAsContinue() {
      mainLine = CONTINUE_LINE;
      // Zeroing the count drops all headers, since a 100 Continue response carries none.
      headerCount = 0;
   }

   /**
    * Reinitialize the headers as a normal (200 OK) response.
    */
   public void configureAsOK() {
      configure(HTTP_OK, "OK");
   }

   /**
    * Reinitialize the headers as partial content response (response code 206).
    */
   public void configureAsPartialContent() {
      configure(HTTP_PARTIAL_CONTENT, "Partial Content");
   }

   /**
    * Reinitialize the headers as a not found response, with no content and
    * content length set to zero.
    */
   public void configureAsNotFound() {
      // These bodiless responses fix Content-Length at 0 so the client does not wait for content.
      configure(HTTP_NOT_FOUND, "Not Found", new String[] { "Content-Length" },
            new String[] { "0" });
   }

   /** Configure as a service unavailable response (e.g., error 503) */
   public void configureAsUnavailable() {
      configure(HTTP_SERVICE_UNAVAILABLE, "Service Unavailable",
            new String[] { "Content-Length" }, new String[] { "0" });
   }

   /**
    * Reinitialize the headers as a server error response, with no content and
    * content length set to zero.
    */
   public void configureAsServerError() {
      configure(HTTP_SERVER_ERROR, "Internal Server Error", new String[] { "Content-Length" },
            new String[] { "0" });
   }

   /** Reinitialize the headers as a redirect response. */
   public void configureAsRedirect(String newLocation) {
      configure(HTTP_SEE_OTHER, "See Other", new String[] { "Location",
            "Content-Length" }, new String[] { newLocation, "0" });
   }

   /** Configure as a no content response (e.g., error 204) */
   public void configureAsNoContent() {
      configure(HTTP_NO_CONTENT, "No Content", new String[] { "Content-Length" },
            new String[] { "0" });
   }

   /**
    * Configure as a payload too large response with no content and content length
    * zero.
    */
   public void configureAsTooLarge() {
      configure(HTTP_TOO_LARGE, "Request Entity Too Large",
            new String[] { "Content-Length" }, new String[] { "0" });
   }

   /**
    * Configures the headers as a not modified response with no content and a
    * content length of zero.
    */
   public void configureAsNotModified() {
      configure(HTTP_NOT_MODIFIED, "Not Modified",
            new String[] { "Content-Length" }, new String[] { "0" });
   }

   /** Configure a normal HTTP 1.1 response with the specified code and message. */
   public void configure(int responseCode, String responseMessage) {
      configure(responseCode, responseMessage, null, null);
   }

   /**
    * Configures the headers as a normal HTTP 1.1 response with the specified
    * code, message and headers, after adding the default response headers.
    */

   public void configure(int responseCode, String responseMessage,
         String[] headerNames, String[] headerValues) {
      // The main line is rebuilt, then the default headers are added ahead of the given ones.
      mainLine = "HTTP/1.1 " + responseCode + " " + responseMessage;
      addDefaultHeaders();
      addHeaders(headerNames, headerValues);
   }

   /** Adds default headers guessing the content type using the specified file name. */
   public void addDefaultHeadersGuessMimeType(String fileName) {
      addDefaultHeaders(guessMIMEType(fileName));
   }

   /**
    * Sends the response headers to the specified OutputStream, followed by the
    * specified content. If this HTTP response headers has not been initialized,
    * configure an OK response header and then send the response with the
    * specified content.
    */
   public void sendHeaderAndContent(byte[] content, int start, int length,
         OutputStream os) throws IOException {
      // A response with no main line is sent as 200 OK.
      if (mainLine == null) this.configureAsOK();
      super.sendHeaderAndContent(content, start, length, os);
   }

   /**
    * Returns an InputStream from which response content can be read. In addition
    * to what the base HTTPHeaders.getContentStream() method checks for, this
    * method also checks for 100 Continue responses.
    */
   public InputStream getContentStream(InputStream in) throws IOException {
      // Headers not yet read are read from the stream first.
      if (mainLine == null) readHeaders(in);
      // If this response is a 100 Continue response,
      // then read the headers for the real response
      if (isContinueResponse()) readHeaders(in);
      // At this point the main line belongs to the final response, not to a 100 Continue.
      return super.getContentStream(in);
   }
}
