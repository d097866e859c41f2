/*
 * Command-line tool that sends a file, or each entry of a directory, to a base URL. It uses one
 * POST request per file with the raw bytes as the body, and prints the byte count and rate of each
 * transfer. A failure on one file is printed, and the loop carries on with the next.
 */
package org.mivitec.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Simple utility to upload the local directory or file to the target directory URL
 * as a set of files.
 * 
 */
public class HTTPUploader {

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.out.println("Usage: <source dir> <dest dir URL>");
      return;
    }
    File sd = new File(args[0]);
    File[] files = new File[] { sd };
    if (sd.isDirectory()) {    
      files = sd.listFiles();
    }
    byte[] buffer = new byte[10*1024*1024];
    URI dd = new URI(args[1]);
    for (int i = 0; i < files.length; i++) {
      FileInputStream in = null;
      try {
        // The name is URL-encoded and '+' is turned into %20 so spaces survive, then it is
        // resolved against the destination; the base URL needs a trailing slash, or resolve
        // replaces its last segment.
        URL dest = dd.resolve(URLEncoder.encode(files[i].getName()).replace("+", "%20")).toURL();
        in = new FileInputStream(files[i]);
        System.out.println("Sending " + files[i] + " to " + dest);
        HttpURLConnection urlConn =  (HttpURLConnection)dest.openConnection();
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false);
        urlConn.setRequestProperty ("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; bgft)");
        // Fixed-length mode sends a Content-Length and streams the body instead of buffering it
        // all in memory.
        urlConn.setFixedLengthStreamingMode((int)files[i].length());
        urlConn.setRequestProperty("Content-Type", "application/octet-stream");
        OutputStream out = urlConn.getOutputStream();
        long count = 0;
        long startTime = System.currentTimeMillis();
        while (true) {
          int howMuch = in.read(buffer);
          if (howMuch < 0) break;
          out.write(buffer, 0, howMuch);
          count += howMuch;
        }
        in.close();
        out.close();
        // Reading the response completes the request and throws on an error status, so server
        // failures reach the catch below.
        urlConn.getInputStream();
        long endTime = System.currentTimeMillis();
        // Rate in KB per second, with elapsed time floored at 1 ms; for example, 2,048,000 bytes
        // in 2000 ms gives 1000.
        long bytesPerSecond = (1000*count)/(1024*Math.max(1,endTime - startTime));
        System.out.println("Sent " + count + " bytes in " + (endTime - startTime)/1000 + " seconds (" + bytesPerSecond + " Kb/sec)");
      } catch (Exception e) {
        System.out.println("Error sending file: " + e);
      } finally {
        try {
          in.close();
        } catch (Exception e) {
        }
      }
    }
  }
}
