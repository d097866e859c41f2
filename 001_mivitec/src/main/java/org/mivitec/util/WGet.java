/*
 * Command-line downloader for a single file or a whole directory listing. main reads flags into
 * the static timeout and clobber fields. It then either downloads one URL with retries or, for a
 * URL whose path ends in "/", creates a fixed thread pool and calls processDir. processDir fetches
 * a listing, pulls out hrefs with extractLinks, recurses into sub-listings on the calling thread
 * and gives each file link to the pool as a Downloader, which retries downloadFile. The executor
 * must exist before processDir runs, because file links are submitted to it.
 */
package org.mivitec.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mivitec.client.MivitecURLConnection;
import org.mivitec.html.OutsideInParser;

public class WGet
{
  /**
   * Milliseconds, used for both connect and read; main may replace it before any connection is
   * opened.
   */
  private static int timeout = 30000;
  private static boolean clobber = false;
  /**
   * Shared by every processDir call; created only in directory mode.
   */
  private static ExecutorService executor;

  /**
   * Output is disabled, caches are bypassed, and the same timeout applies to connecting and to
   * each read.
   */
  private static URLConnection openConnection(URL url) throws IOException
  {
    MivitecURLConnection conn = new MivitecURLConnection(url, 1048576, 1048576);
    conn.setDoOutput(false);
    conn.setUseCaches(false);
    conn.setAllowUserInteraction(false);
    conn.setConnectTimeout(timeout);
    conn.setReadTimeout(timeout);
    return conn;
  }

  /**
   * Collects the href of each a tag while the parent parser walks the page; a tags without href
   * are skipped.
   */
  static class DirListParser extends OutsideInParser
  {
    private ArrayList links = new ArrayList();

    protected void handleTag(Object[] state, CharSequence tagName, Map attrs, CharSequence tagBody, int eltStart, int eltEnd, int endTagStart, int endTagEnd)
    {
      if (tagName.toString().equals("a")) {
        String linkTarget = (String)attrs.get("href");
        if (linkTarget != null)
          links.add(linkTarget);
      }
      super.handleTag(state, tagName, attrs, tagBody, eltStart, eltEnd, endTagStart, endTagEnd);
    }

    String[] getLinks()
    {
      String[] links2 = new String[links.size()];
      links.toArray(links2);
      return links2;
    }
     
  }

  /**
   * An empty or reversed range counts as all spaces, so "href=" with nothing between the two parts
   * passes.
   */
  private static boolean isOnlySpaces(String str, int start, int end)
  {
    if (end <= start)
      return true;

    for (int index = start; index < end; index++)
      if (!Character.isWhitespace(str.charAt(index)))
        return false;
   
    return true; 
  }

  /**
   * Finds "<a " case-insensitively on a lowercased copy, then cuts the value from the original
   * text so the link keeps its case. Example: for <A HREF = 'x.txt'> the tag body is HREF =
   * 'x.txt'. href is at 0, "=" is at 5 with only a space between, the single quote is at 7 and its
   * partner at 13, which gives x.txt.
   */
  private static String[] extractLinks(String html)
  {
    int start = 0;
    String lowerHTML = html.toLowerCase();

    int idx; 
    int idx2; 
    int idxHREF;
    int idxEQ;
    int idxQuote;
    int idxQuote2;
    boolean done;
    String quote;
    String s;

    ArrayList links = new ArrayList();

    for(;;) {
      // Only "<a" followed by a plain space matches; the search resumes after each tag's ">".
      idx = lowerHTML.indexOf("<a ", start);   
      if (idx < 0)
        break;
      idx2 = lowerHTML.indexOf(">", idx);
      if (idx2 < 0)
        break;
      s = lowerHTML.substring(idx + 3, idx2);
      start = idx2 + 1;
      idxHREF = s.indexOf("href");
      if (idxHREF < 0)
        continue;
      idxEQ = s.indexOf("=", idxHREF + 4);
      if (idxEQ < 0)
        continue;
      // Skips attributes such as hreflang, where something other than whitespace sits between
      // "href" and "=".
      if (!isOnlySpaces(s, idxHREF + 4, idxEQ))
        continue;
      
      s = html.substring(idx + 3, idx2);
      // Single quotes are tried before double quotes. The quote must be the next non-blank
      // character after "=", otherwise the value is read as unquoted.
      quote = "'";
      idxQuote = s.indexOf(quote, idxEQ + 1);

      if (idxQuote < 0) {
        quote = "\"";
        idxQuote = s.indexOf(quote, idxEQ + 1);
      }

      if ((idxQuote < 0) || (!isOnlySpaces(s, idxEQ + 1, idxQuote))) {
        //Unquoted value: runs up to the next blank space or the end of the tag
        done = false;
        for (int sloc = idxEQ + 1; sloc < s.length(); sloc++) {
          if (s.charAt(sloc) != ' ') {
            int lastLoc = s.indexOf(" ", sloc);     
            if (lastLoc < 0)
              lastLoc = s.length();
            s = s.substring(sloc, lastLoc).trim();
            done = true;
            break;
          }
        }
        if (!done)
          continue;
        links.add(s);
        continue;
      }
      
      // A link with no closing quote is dropped.
      idxQuote2 = s.indexOf(quote, idxQuote + 1);
      if (idxQuote2 < 0) {
        continue;
      }
      s = s.substring(idxQuote + 1, idxQuote2).trim();
      links.add(s);
    }

    String[] links2 = new String[links.size()];
    links.toArray(links2);
    return links2;
  } 


  private static void processDir(String url, final File outDir)
  {
    InputStream in;
    OutputStream out;
    ByteArrayOutputStream baos;

    try {
      URL urlToGet = new URL(url);
      // The local folder name is the last path segment, with any query removed and percent-escapes
      // decoded.
      String dirName = urlToGet.getFile();
      int end = dirName.indexOf("?");
      if (end >= 0) {
         dirName = dirName.substring(0, end);
      }

      end = dirName.lastIndexOf("/");
      if (end > 0)
        dirName = dirName.substring(end + 1);
      dirName = URLDecoder.decode(dirName);
   
      System.out.println("Downloading directory listing: " + url);
      File newDirOut = new File(outDir, dirName);
      if (!newDirOut.exists()) {
        newDirOut.mkdir();
      }

      in = openConnection(urlToGet).getInputStream();
      baos = new ByteArrayOutputStream();
      out = baos;

      // The whole listing is buffered in memory before parsing and decoded with the platform
      // default charset.
      byte buf[] = new byte[1048576];
      int read;

      while(true) {
        read = in.read(buf);
        if (read < 0)
          break;
        out.write(buf ,0, read);
      }

      in.close();

      byte[] dirList = baos.toByteArray();
      String[] links = extractLinks(new String(dirList));

      System.out.println("Got Directory list with " + links.length + " links");

      URI baseURI = urlToGet.toURI();
      String resolvedURL;

      for (int x = 0; x < links.length; x++) {
        String link = links[x];
        resolvedURL = baseURI.resolve(link).toString();
        if (resolvedURL.endsWith("/")) {
          //Only folders below this one: a parent or outside link would never end and leave the output folder
          if (!resolvedURL.startsWith(url) || resolvedURL.equals(url))
            continue;
          // Slashes are stripped so the link maps to one folder level, e.g. "docs/" becomes
          // outDir/docs. The canonical check then drops any name, such as "..", whose folder would
          // not sit directly inside outDir.
          String subDirName = link.replace("/", "");
          File subDir = new File(outDir, subDirName);
          if (!outDir.getCanonicalFile().equals(subDir.getCanonicalFile().getParentFile()))
            continue;
          processDir(resolvedURL, subDir);
        } else {
          // Files are queued to the pool while folders are walked depth-first on this thread, so
          // listings are read one at a time but file downloads run at the same time.
          executor.submit(new Downloader(resolvedURL, outDir));
        }
      }

    } catch (Exception exc) {
      // Any failure ends this listing, including links not yet visited, but the parent listing's
      // loop carries on.
      System.out.println("Error getting dir list: " + exc);
      exc.printStackTrace();
    }
   
  }

  static class Downloader implements Runnable
  {
    File destDir;
    String targetURL;

    Downloader(String url, File destDir) 
    { 
      this.targetURL = url;
      this.destDir = destDir;
    }

    public void run() 
    {
      downloadWithRetries(targetURL, destDir, 10);
    }

  }

  /** Download a URL. If it fails, then we try again...up to maxTrys attempts */
  private static void downloadWithRetries(String url, File outDir, int maxTrys)
  {
    // Makes up to maxTrys attempts with a 2-second pause after each failure, including the last
    // one, then gives up without reporting.
    for (int i = 0; i < maxTrys; i++) {
      if (downloadFile(url, outDir))
        return;
      try {
        Thread.sleep(2000);
      } catch (Exception exc) {}
    }
  }

  /**
   * Returns true when a download finishes or an unchanged file is skipped, and false on any
   * exception; that false is what drives the retry loop.
   */
  private static boolean downloadFile(String url, File outDir)
  {
    InputStream in;
    long lastModified;
    OutputStream out;
    int contentLength;

    try {
      URL urlToGet = new URL(url);
      String fileName = urlToGet.getFile();
      int end = fileName.indexOf("?");
      if (end >= 0) {
         fileName = fileName.substring(0, end);
      }
      //Decode first, so an encoded separator cannot reach the output folder's path; a '+' in a path is itself
      fileName = URLDecoder.decode(fileName.replace("+", "%2B"));
      // Only the text after the last "/" is kept, so the file is saved directly in outDir.
      end = fileName.lastIndexOf("/");
      if (end > 0)
        fileName = fileName.substring(end + 1);

      File outF = new File(outDir, fileName);
      System.out.println("Downloading file: " + fileName);

      URLConnection conn = openConnection(urlToGet);
      contentLength = conn.getContentLength();
      lastModified = conn.getLastModified();
      in = conn.getInputStream();

      // A file is skipped only when its length equals the server's Content-Length (an unknown
      // length of -1 never matches) and both timestamps agree to the second; e.g. 5999 ms and 5000
      // ms both give 5.
      if (!clobber) {
        if (outF.exists() && outF.isFile()) {
          boolean sizeOK = ((contentLength >= 0) && (outF.length() == contentLength));
          boolean modTimeOK = (((lastModified) / 1000) == (outF.lastModified()/1000));
          if (modTimeOK && sizeOK) {
            System.out.println("File " + outF + " not modified.");
            return true;
          }
        }
      }                      
      
      outF.createNewFile();
      out = new FileOutputStream(outF);

      byte buf[] = new byte[1048576];
      int read;

      while(true) {
        read = in.read(buf);
        if (read < 0)
          break;
        out.write(buf ,0, read);
      }

      out.close();
      in.close();
      // Setting the server's time on the file is what lets the check above recognise it on the
      // next run.
      outF.setLastModified(lastModified);
      System.out.println("Got File");

    } catch (Exception exc) {
      System.out.println("Error getting file: " + exc);
      return false;
    }

    return true;
  }

  public static void main(String[] args) throws Exception
  {
    boolean recursive = ArgProcessor.checkForFlag(args, "r") ||
                        ArgProcessor.checkForFlag(args, "R");

    clobber = ArgProcessor.checkForFlag(args, "clobber");

    timeout = ArgProcessor.extractIntArg(args, "timeout", timeout);
    // Values under 1000 are taken as seconds: -timeout 45 becomes 45000 ms.
    if (timeout < 1000)
      timeout = timeout * 1000;

    String downloadDir = ArgProcessor.scanArgs(args, "out", null);
    int threads = ArgProcessor.extractIntArg(args, "threads", 10); 
    String urlToGet = ArgProcessor.scanArgs(args, "url", null);

    if (urlToGet == null) {
      String[] otherArgs = ArgProcessor.extractNonOptions(args);
      for (int x = 0; x < otherArgs.length; x++) {
        if (otherArgs[x].startsWith("http://")) {
          urlToGet = otherArgs[x];
          break;
        }
      }
    }

    if (urlToGet == null) {
      System.out.println("Usage: http://.....  [-r for recursive downloads, -clobber to force overwrite existing files -out <output dir>]");
      return;
    }

    File baseOutDir = new File(System.getProperty("user.dir"));
    File outDir;

    if (downloadDir != null) {
      // Only a leading "/" is treated as an absolute path; anything else is resolved against the
      // working directory.
      if (downloadDir.startsWith("/")) {
        //Absolute path
        baseOutDir = new File(downloadDir);
      } else {
        baseOutDir = new File(baseOutDir, downloadDir);
      }
    }

    if (!baseOutDir.exists() || !baseOutDir.isDirectory()) {
      System.out.println("Output directory " + downloadDir + " does not exist");
      return;
    } else outDir = baseOutDir;
    
    // -r adds a trailing slash. Directory mode is then chosen by the path ending in "/", so a URL
    // that already ends in a slash is walked even without -r.
    if (recursive && !urlToGet.endsWith("/"))
      urlToGet = urlToGet + "/";

    URL url = new URL(urlToGet);

    if (url.getFile().endsWith("/")) {
      executor = Executors.newFixedThreadPool(threads);
      processDir(urlToGet, outDir);
      // shutdown lets downloads already queued finish but accepts no new ones; main returns
      // without waiting for them.
      executor.shutdown();
    } else {
      downloadWithRetries(urlToGet, outDir, 10);
    }
    
  }
}
