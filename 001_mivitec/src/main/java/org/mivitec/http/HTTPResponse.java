package org.mivitec.http;

import java.io.IOException;
import java.io.OutputStream;

/*******************************************************************************
 * <p> This class encapsulates a single HTTP response. An HTTPResponse
 * encapsulates an HTTPResponseHeaders object, and provides an OutputStream for
 * sending the response content. </p>
 * 
 * <p> An HTTPResponse ensures that the response headers are sent before the
 * content is sent, and provides a simpler and cleaner interface for managing a
 * response. </p>
 ******************************************************************************/

public class HTTPResponse {
   /**
    * openedOutput marks the response as committed. Every send or open method sets it, and a second
    * call throws IllegalStateException. finish means the connection must close after this
    * response.
    */
   protected boolean openedOutput = false, finish = false;
   protected HTTPResponseHeaders headers;
   protected OutputStream rawOutput;
   /**
    * Stays null after sendResponse or sendResponseHeaders, so getOutputStream then returns null.
    */
   protected OutputStream responseStream = null;

   /**
    * Constructs an HTTPResponse with empty HTTPResponseHeaders that writes its
    * response to the specified OutputStream.
    */
   public HTTPResponse(OutputStream rawOutput) {
      this(new HTTPResponseHeaders(), rawOutput);
   }

   /**
    * Constructs an HTTPResponse encapsulating the specified HTTPResponseHeaders.
    */
   public HTTPResponse(HTTPResponseHeaders headers, OutputStream rawOutput) {
      this.headers = headers;
      this.rawOutput = rawOutput;
   }

   /**
    * Returns this response's HTTPResponseHeaders.
    */
   public HTTPResponseHeaders getHeaders() {
      return headers;
   }

   /** Sends this response and sets the response code to HTTP_SEE_OTHER. */
   public synchronized void sendRedirectResponse(String newLocation)
         throws IOException {
      // This replaces the main line and adds Location before the body is sent; the HTML body is
      // encoded as ASCII.
      headers.configureAsRedirect(newLocation);
      StringBuffer sb = new StringBuffer("<HTML><BODY><a href=");
      sb.append('"');
      sb.append(newLocation);
      sb.append('"');
      sb.append(">Resource Moved Here</a></BODY></HTML>");
      sendResponse(sb.toString().getBytes(HTTPHeaders.ASCII));
   }

   /**
    * Sends the response headers, adding a zero content length if none is set.
    * Does not send any content.
    */
   public synchronized void sendResponseHeaders() throws IOException {
      // The check and set happen under the lock, so the headers are written at most once per
      // response.
      if (openedOutput)
         throw new IllegalStateException("Response committed");
      else
         openedOutput = true;
      // A response with no main line defaults to 200 OK.
      if (headers.getMainLine() == null) headers.configureAsOK();

      // A headers-only response declares zero content unless a length was already set.
      if (headers.getHeaderValue("Content-Length", null) == null)
         headers.addHeader("Content-Length", "0");

      headers.print(rawOutput);
   }

   /** Sends this response with the specified text as its content. */
   public synchronized void sendResponse(String htmlText) throws IOException {
      sendResponse(htmlText.getBytes("UTF-8"));
   }

   /** Sends this response with the specified content. */
   public synchronized void sendResponse(byte[] content) throws IOException {
      sendResponse(content, 0, content.length);
   }

   /**
    * Sends this response with the specified content, adding an HTML content
    * type header if none is set.
    */
   public synchronized void sendResponse(byte[] content, int start, int length)
         throws IOException {
      if (openedOutput)
         throw new IllegalStateException("Response committed");
      else
         openedOutput = true;
      if (headers.getMainLine() == null) headers.configureAsOK();

      // The default type names UTF-8, matching the encoding used by sendResponse(String).
      if (headers.getHeaderValue("Content-Type", null) == null)
         headers.addHeader("Content-Type", "text/html; charset=utf-8");
      headers.sendHeaderAndContent(content, start, length, rawOutput);
   }

   /** Opens an OutputStream for sending this response's content. */
   public synchronized OutputStream openOutputStream(long contentLength)
         throws IOException {
      // Checked before committing, so a bad length leaves the response still open.
      if (contentLength < 0)
         throw new IllegalArgumentException("Negative content length");

      if (openedOutput)
         throw new IllegalStateException("Response committed");
      else
         openedOutput = true;
      if (headers.getMainLine() == null) headers.configureAsOK();
      responseStream =
            headers.sendFixedLengthContent(contentLength, rawOutput);
      return responseStream;
   }

   protected OutputStream openIndeterminateLengthOutputStream()
         throws IOException {
      // Without a length or chunking, the body ends only when the connection closes. So finish is
      // set, both length headers are removed, and the raw stream is returned for the caller to
      // close.
      finish = true;
      headers.deleteHeader("Transfer-Encoding");
      headers.deleteHeader("Content-Length");
      headers.addHeader("Connection", "close");
      headers.print(rawOutput);
      return rawOutput;
   }

   /**
    * Opens an output stream for sending this response. The point at which the
    * response can be considered complete is a function of the HTTP version. For
    * HTTP 1.1, the response can be considered complete when the returned
    * response stream's close() method is called. For previous versions of HTTP,
    * the response can be considered complete when the output stream is closed.
    */
   public synchronized OutputStream openOutputStream() throws IOException {
      if (openedOutput)
         throw new IllegalStateException("Response committed");
      else
         openedOutput = true;

      if (headers.getMainLine() == null) headers.configureAsOK();

      // HTTP 1.1 responses are chunked; older versions fall back to a body that ends when the
      // connection closes.
      if (headers.isHTTP11())
         responseStream = headers.sendChunkedContent(rawOutput);
      else
         responseStream = openIndeterminateLengthOutputStream();
      return responseStream;
   }

   /**
    * Returns an OutputStream for sending response content, opening one if
    * output has not yet been opened. Returns null if output was already opened
    * without a response stream.
    */
   public synchronized OutputStream getOutputStream() throws IOException {
      // The first call commits the response with a chunked or close-delimited stream.
      if (!openedOutput)
         return openOutputStream();
      else if (responseStream != null)
         return responseStream;
      else
         return null;
   }

   /**
    * Returns an indication of whether output has been opened for this
    * response.
    */
   public synchronized boolean outputOpened() {
      return openedOutput;
   }

   /**
    * Sets the "finish" flag for this response to true.
    */
   public synchronized void setFinishFlag() {
      finish = true;
   }

   /**
    * Returns an indication of whether the connection should be closed after this
    * response is sent.
    */
   public synchronized boolean isFinish() {
      return finish;
   }
}
