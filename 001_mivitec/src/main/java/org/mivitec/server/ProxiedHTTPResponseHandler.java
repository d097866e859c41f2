package org.mivitec.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPRequestHeaders;
import org.mivitec.http.HTTPResponse;
import org.mivitec.http.HTTPResponseHeaders;
import org.mivitec.http.server.AbstractHTTPRequestHandler;

public class ProxiedHTTPResponseHandler extends AbstractHTTPRequestHandler
{
	// Timeout delays
	public static final int CONNECT_TIMEOUT = 10000; // 10 secs
	public static final int READ_TIMEOUT = 60000; // 60 secs
	
	// Read buffer size
	public static final int BUFFER_SIZE = 131072; // 128K

	public static String generateConnectionID(URLConnection conn)
	{
		return generateConnectionID(conn.getURL().toString());
	}
	
	public static String generateConnectionID(String url) 
	{
		// The hash is scaled by the current time in ms, so the same URL gives different IDs at
		// different moments. The ID only ties together the log lines of one request.
		long hash = url.hashCode();
		hash *= System.currentTimeMillis();
		
		return Long.toHexString(- Math.abs(hash));
	}
	
	@Override
	public void handleRequest(InetAddress ip, HTTPRequest req, HTTPResponse resp) throws IOException 
	{		
		// -1 means the response length is unknown.
		long cLength = -1;
		long nTotal = 0;
		String sUrlID = null;
		ClientRegistry.ClientInfo ci = null;
		// One buffer serves the upload copy, the streamed download and the whole-body read below.
		byte[] buffer = new byte[BUFFER_SIZE]; 
		HTTPResponseHeaders respHdr = resp.getHeaders();
		
		// Variables to handle various failure modes
		HttpURLConnection conn = null;
		InputStream readStream = null;
		Exception returnError = null;
		
		try
		{
			// First, extract the client ALIAS from the URL, and check whether the client is allowed to
			// make this request...
			String sURL = req.getRequestURL();
			String sPrefix = "/urlproxy/";
			int nProxyIdx = sURL.indexOf(sPrefix);
			if (nProxyIdx < 0) throw new IOException("/urlproxy/ not found in path");
			sURL = sURL.substring(nProxyIdx + sPrefix.length());
			nProxyIdx = sURL.indexOf("/");
			if (nProxyIdx < 0) throw new IOException("Malformed redirected URL: " + req.getRequestURL());
			String sAlias = sURL.substring(0, nProxyIdx);
			
			// Only the part before "_" names the client. A suffix after a non-empty alias turns
			// caching off below.
			int nEquatorDivider = sAlias.indexOf("_");
			if (nEquatorDivider >= 0) sAlias = sAlias.substring(0, nEquatorDivider);
			
			String sClientIP = ip.toString();
			
			// Make sure that this client is allocated to an IP and has not been flagged to be disconnected
			ci = MivitecServer.getClientRegistry().getClientInfoByAlias(sAlias);
			if (ci == null || !ci.isAllocated() || ci.terminationFlagged()) throw new IOException("Client login invalid");
			
			sURL = sURL.substring(nProxyIdx+1);
			// The target is always fetched over plain http, whatever the client used.
			sURL = "http://" + sURL;
			URL fwdURL = new URL(sURL);
			
			if (!MivitecServer.getFirewall().allowConnect(ip, fwdURL.getHost()))
			{
				MivitecServer.logMessage(ci.getAlias(), ServerLog.PROXY_URL_BLOCKED, ip, URLEncoder.encode(req.getRequestURL()));
				throw new IOException("Proxy URL blocked by Mivitec Firewall");
			}
			
			HTTPRequestHeaders hdr = req.getHeaders();

			// Connect to the remote server and send the appropriate headers...
			conn = (HttpURLConnection) fwdURL.openConnection();
			conn.setAllowUserInteraction(false);
			
			// Turn on caching when a special equator character is not found and honour the original cache preference
			// to worry about the cache server-side...
			if (nEquatorDivider > 0 || !hdr.useCache()) conn.setUseCaches(false);
			else conn.setUseCaches(true);

			// The client can send either a HEAD, GET, or a POST request...
			if (hdr.isHead()) conn.setRequestMethod("HEAD"); 
			else if (hdr.isGet()) conn.setRequestMethod("GET");
			else if (hdr.isPost()) conn.setDoOutput(true);
			else throw new IOException("HTTP Method " + hdr.getMethodString() + " not allowed through Mivitec Proxy");

			// Now add all incoming headers from the client, stripping out invalid ones...
			for (int i=0; i<hdr.getHeaderCount(); i++)
			{
				String headerName = hdr.getHeaderKeyAt(i), headerValue = hdr.getHeaderValueAt(i);

				// Strip out those headers that were made for the client, or 
				// that we have to replace for the host...
				if (headerName.equalsIgnoreCase("Cookie") ||
					headerName.equalsIgnoreCase("Host")) continue;
				
				// A later header with the same name replaces an earlier one, and the User-Agent
				// set below replaces the client's.
				conn.setRequestProperty(headerName, headerValue);
			}

			// Extra headers: a fixed browser User-Agent and the version of Mivitec...
			conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)");
			conn.setRequestProperty("Mivitec-Version", "5.070");
			
			// Set those timeouts to avoid hanging forever...
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			// Both timeouts must be set before getOutputStream or getInputStream opens the
			// connection.
			conn.setReadTimeout(READ_TIMEOUT);
			
			// All systems go! Log the outgoing connection and proceed to do it...
			sUrlID = generateConnectionID(req.getRequestURL());
			// This is logged before any upload, so upload and download lines can be matched to it
			// by sUrlID.
			MivitecServer.logMessage(ci.getAlias(), ServerLog.PROXY_URL_OK, ip, sUrlID + " " + URLEncoder.encode(req.getRequestURL()));
			
			// Now send the outgoing HTTP stream, if the request has content
			InputStream is = req.getContentStream();
			if (is != null)
			{
				long nOutLength = hdr.getContentLength();
				// In fixed-length mode exactly nOutLength bytes must be written. Lengths that are
				// unknown or too large for an int are sent in 1 MB chunks instead.
				if (nOutLength >= 0 && nOutLength < Integer.MAX_VALUE) conn.setFixedLengthStreamingMode((int) nOutLength);
				else conn.setChunkedStreamingMode(0x100000); // Send blocks of 1MB
				
				OutputStream os = conn.getOutputStream();
				while (true)
				{
					int nRead = is.read(buffer);
					if (nRead < 0) break;
					
					os.write(buffer, 0, nRead);
					nTotal += nRead;
				}
				
				os.close();
				is.close();
				
				// Log a total number of bytes sent to the remote host...
				MivitecServer.logMessage(ci.getAlias(), ServerLog.PROXY_UPLOAD_OK, ip, sUrlID + " " + nTotal + " bytes");
			}
			
			cLength = conn.getContentLength();
			// HttpURLConnection throws here for error statuses. The catch then reads the error
			// stream, so the remote error page still reaches the client.
			readStream = conn.getInputStream();
		}
		catch (Exception exc)
		{
			// If it all went wrong but we already sent some data to the remote host, 
			// let's note that in the log as well...
			if (nTotal > 0 && sUrlID != null) 
				MivitecServer.logMessage(ci.getAlias(), ServerLog.PROXY_UPLOAD_ERROR, ip, sUrlID + " " + nTotal + " bytes (truncated)");		
			
			// Save the exception to return to the client
			returnError = exc;
			
			// Get the remote HTTP error stream
			if (conn != null) 
			{
				cLength = conn.getContentLength();
				// This can be null, for example when no connection was made. If there is also an
				// exception, the reply is a 404.
				readStream = conn.getErrorStream();
			}
		}
		finally
		{
			// Count any data that has made it to the remote server in our byte counters...
			if (nTotal > 0 && ci != null) ci.incrementUploadBytes(nTotal); 
		}
		
		// If we successfully made the connection call to the remote URL, let's proceed
		if (conn != null && (readStream != null || returnError == null))
		{
			// First, copy all headers from the remote connection to our client response...
			respHdr.setMainLine(conn.getHeaderField(0));
			// Header 0 is the status line, which has no key. The first null key ends the list.
			for (int i=1; true; i++)
			{
				String headerName = conn.getHeaderFieldKey(i);
				if (headerName == null) break;
			
				// Strip out the Set-Cookie header...
				if (headerName.equalsIgnoreCase("Set-Cookie")) continue;
			
				String headerValue = conn.getHeaderField(i);
				
				if (headerValue != null) 
				{
					respHdr.addHeader(headerName, headerValue);
					if ("Content-Length".equalsIgnoreCase(headerName)) {
						try {
							// The header value replaces getContentLength(). A value that won't
							// parse keeps the earlier length.
							cLength = Long.parseLong(headerValue);
						}
						catch (Exception exc) {
							// Failed content length...
						}
					}
				}
			}

			// Send all headers to the client and download any HTTP data stream sent back...
			nTotal = 0;
			
			// Forward the response body unless this is a HEAD request or there is nothing to read
			if (readStream != null && !req.getHeaders().isHead())
			{
				boolean download_error = true;
				
				// A known body shorter than the buffer is read whole and then sent in one call.
				// This keeps the int casts in range. A length of 0 sends an empty body.
				if (cLength >= 0 && cLength < buffer.length) // Attempt a direct blocking read with a known content length
				{
					try {
						long offset = 0;
						while (offset < cLength)
						{
							// The read length shrinks with each pass, so it never goes past
							// cLength.
							int nRead = readStream.read(buffer, (int) offset, (int) (cLength - offset));
							if (nRead < 0) throw new IOException("Unexpected EOF from remote server");
							offset += nRead;
						}
						
						resp.sendResponse(buffer, 0, (int) cLength);
						nTotal = offset;
						download_error = false;
						
						// Log successful download message...
						MivitecServer.logMessage(ci.getAlias(), ServerLog.PROXY_DOWNLOAD_OK, ip, sUrlID + " " + nTotal + " bytes");						
					}
					finally
					{
						// Both this log line and the download counter use the declared cLength,
						// not the bytes actually read.
						if (download_error)
							MivitecServer.logMessage(ci.getAlias(), ServerLog.PROXY_DOWNLOAD_ERROR, ip, sUrlID + " " + cLength + " bytes (truncated)");
						
						// In case we downloaded any data...
						if (cLength > 0 && ci != null) ci.incrementDownloadBytes(cLength);
					}					
				}
				else // Streaming download -> large or unknown content length
				{
					try {
						OutputStream os;
						// When the length is known it is passed on to the client response.
						if (cLength >= 0) os = resp.openOutputStream(cLength);
						else os = resp.openOutputStream();
						
						while (true)
						{
							int nRead = readStream.read(buffer);
							if (nRead < 0) break;
								
							os.write(buffer, 0, nRead);
							nTotal += nRead;
						}
						
						os.close();
						download_error = false;
						
						// Log succesful download message...
						MivitecServer.logMessage(ci.getAlias(), ServerLog.PROXY_DOWNLOAD_OK, ip, sUrlID + " " + nTotal + " bytes");
					}
					finally
					{
						// In case we downloaded any data...
						if (nTotal > 0 && ci != null) ci.incrementDownloadBytes(nTotal);	
						
						// Log the download error
						if (download_error)
							MivitecServer.logMessage(ci.getAlias(), ServerLog.PROXY_DOWNLOAD_ERROR, ip, sUrlID + " " + nTotal + " bytes (truncated)");
					}					
				}
				
				// Close the remote read stream...
				readStream.close();
			}
			else
			{
				// HEAD request -> do not send the stream body in the reply...
				resp.sendResponseHeaders();
			}
		}
		else
		{
			// Reply with HTTP 404 error...
			respHdr.configureAsNotFound();
			// This branch is also reached with returnError still null, when conn was never opened.
			resp.sendResponse(getHTMLStackTrace(returnError).getBytes());
		}
	}
}
