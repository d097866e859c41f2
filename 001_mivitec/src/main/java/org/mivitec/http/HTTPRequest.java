package org.mivitec.http;

import java.io.IOException;
import java.io.InputStream;

/*******************************************************************************
 * This class encapsulates a single HTTP request.  An HTTPRequest encapsulates an
 * HTTPRequestHeaders object, and contains an InputStream for receiving any content sent 
 * in the request.
 ******************************************************************************/

public class HTTPRequest
{ 
   protected HTTPRequestHeaders headers;
   protected InputStream contentStream;

   /**
    * Stores the headers as given; later changes to them are seen through this request, but the
    * content stream is not derived again.
    */
   public HTTPRequest (HTTPRequestHeaders headers, 
                       InputStream in) throws IOException
   { this.headers = headers;
     // The content stream is taken from the headers once, here, so the headers must already be
     // read. It is null when the request carries no content.
     contentStream = headers.getContentStream(in);
   }
   
   /** Returns the full request URL (normally as it appears after the HTTP method name on 
      the request's main line). **/
   public String getRequestURL()
   { return headers.getRequestURL(); }
     
   /** Returns this request's HTTPRequestHeaders. **/
   public HTTPRequestHeaders getHeaders()
   { return headers; }
     
   /** Returns an InputStream from which the requested can retrieve the request content
      sent to the server. Returns null if the request does not have any content. **/
   public InputStream getContentStream()
   { return contentStream; }
   
   /** Returns this request's content stream. **/
   public InputStream getInputStream()
   { return contentStream; }
}
