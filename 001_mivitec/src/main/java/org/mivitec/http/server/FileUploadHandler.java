package org.mivitec.http.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPResponse;
import org.mivitec.http.HTTPResponseHeaders;

/**
 * A DirectoryHandler that also stores the raw body of a POST as the file at the
 * requested path. An existing file is replaced only when deletion is allowed.
 */
public class FileUploadHandler extends DirectoryHandler {

	private boolean allowDelete;
	private int maxUploadSize;

	public FileUploadHandler(File dir, boolean allowDelete, boolean useCache) throws IOException {
		super(dir, useCache);
		this.allowDelete = allowDelete;
		// Default limit 8 * 1048576 = 8,388,608 bytes (8 MiB).
		this.maxUploadSize = 8 * 1048576;
	}

	public void setMaxUploadSize(int bytes) {
		maxUploadSize = bytes;
	}

	protected void handlePostRequest(String requestedFileName, InetAddress ip, HTTPRequest request, HTTPResponse response) throws IOException {
		HTTPResponseHeaders headers = response.getHeaders();
		File f = resolveRequestedFile(requestedFileName);
		// A path that does not resolve, a directory, or an existing file without delete permission
		// is refused before any of the body is read.
		if ((f == null) || f.isDirectory() || (f.exists() && !allowDelete)) {
			headers.configure(HTTPResponseHeaders.HTTP_FORBIDDEN, "Forbidden");
			refuse(response);
			return;
		}
		// The declared length is checked first. The loop below still counts the bytes actually
		// read.
		if (request.getHeaders().getContentLength() > maxUploadSize) {
			headers.configureAsTooLarge();
			refuse(response);
			return;
		}

		File dir = f.getParentFile();
		dir.mkdirs();
		// The body goes to a temp file next to the target, so a partial upload never appears under
		// the target name.
		File tmp = File.createTempFile(".upload", ".tmp", dir);
		boolean tooLarge;
		try {
			long count = 0;
			InputStream in = request.getContentStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[64 * 1024];
				for (int n; (in != null) && ((n = in.read(buffer)) >= 0); ) {
					count += n;
					// Stops at the first buffer that passes the limit and does not write it, so
					// the temp file never exceeds maxUploadSize.
					if (count > maxUploadSize)
						break;
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
			tooLarge = (count > maxUploadSize);
			if (!tooLarge)
				Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move tmp no longer exists. This only removes a leftover from a
			// refused or failed upload.
			tmp.delete();
		}
		if (tooLarge) {
			headers.configureAsTooLarge();
			refuse(response);
			return;
		}
		synchronized (cache) {
			// Drops any cached copy so a later GET does not serve the old content.
			cache.remove(f.getAbsolutePath());
		}
		headers.configureAsNoContent();
		response.sendResponseHeaders();
	}

	// the unread rest of the request body would be taken as the next request, so close the connection
	private void refuse(HTTPResponse response) throws IOException {
		response.getHeaders().setConnectionClose();
		response.setFinishFlag();
		response.sendResponseHeaders();
	}
}
