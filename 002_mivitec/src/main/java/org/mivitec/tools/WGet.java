/*
 * Downloads one file, or, given a directory URL, mirrors an HTTP directory listing into a local
 * folder. main parses the options into the static timeout and clobber settings. It then either
 * downloads the single file on the main thread, or starts a daemon thread pool and calls
 * processDir. processDir fetches a listing page, pulls href values out with extractLinks, recurses
 * into subdirectory links on its own thread and hands each file link to the pool as a Downloader.
 * pendingJobs counts queued and running downloads, and main waits until it returns to zero.
 */
package org.mivitec.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.mivitec.util.ArgProcessor;

public class WGet
{
  private static int timeout=30000;
  private static boolean clobber=false;
  /**
   * Created only for directory URLs; processDir submits the Downloader tasks to it.
   */
  private static ExecutorService executor;
  private static final AtomicInteger pendingJobs=new AtomicInteger();

  private static URLConnection openConnection(URL url) 
                                          throws IOException
  {
    URLConnection connection= url.openConnection();
    connection.setDoOutput(false);
    connection.setUseCaches(false);
    connection.setAllowUserInteraction(false);
    connection.setConnectTimeout(timeout);
    connection.setReadTimeout(timeout);

    return connection; 
  }


  /**
   * Compares canonical paths, so ".." segments are resolved before the check. The separator is
   * appended before the prefix test so that a base of /data/out accepts /data/out/a but not
   * /data/out2.
   */
  private static boolean isWithin(File base, File f) throws IOException
  {
    String basePath= base.getCanonicalPath();
    String path= f.getCanonicalPath();
    if ( path.equals(basePath) ) return true;
    if ( !basePath.endsWith(File.separator) ) basePath= basePath+File.separator;
    return path.startsWith(basePath);
  }

  /**
   * An empty range (limit at or below index) counts as only spaces, so "href=" directly followed
   * by the value passes.
   */
  private static boolean isOnlySpaces(String str, int index, int limit)
  {
    if ( limit <= index ) return true;
    for(int i=index; i < limit; i++)
    {
      if ( ! Character.isWhitespace(str.charAt(i)) )
        return false;
    }
    return true;
  }

  /**
   * Searches a lowercased copy so tag and attribute names match in any case, but cuts the value
   * from the original string so its case is kept. Each "<a " tag needs "href", then "=" with only
   * whitespace between, then a single- or double-quoted value, or failing that an unquoted value
   * up to the next space. Tags without a usable href are skipped.
   */
  private static String[] extractLinks(String htmlDirListString)
  {
    int pos=0;
    String s= htmlDirListString.toLowerCase();
    ArrayList links= new ArrayList();

    for( pos=0; pos >=0 ; )
    {
      int astart=s.indexOf("<a ",pos);
      if ( astart < 0 ) break;
      int aend=s.indexOf(">",astart);
      if ( aend < 0 ) break;
      String lowerTag= s.substring(astart+3,aend);
      pos=aend+1;
      // Extract the href value
      // 1 find the text href
      // 2 then skip spaces until find =
      // 3 Then next non space character
      //
      int hindex=lowerTag.indexOf("href");
      if ( hindex < 0 ) continue;
      int equals=lowerTag.indexOf("=",hindex+4);
      if ( equals < 0 ) continue;
      if ( ! isOnlySpaces( lowerTag, hindex+4, equals) ) continue;

      String tag= htmlDirListString.substring(astart+3,aend);
      char quote='\'';
      // Single quotes are tried first; double quotes are tried only if no single quote follows the
      // "=".
      int qstart=tag.indexOf(""+quote,equals+1);
      if ( qstart < 0) 
      {
        quote='\"';
        qstart=tag.indexOf(""+quote,equals+1);
      }
      String href=null;
      // A quote found later in the tag, as in href=foo title='x', is not the href's quote because
      // non-space text comes before it, so the value is read unquoted and becomes foo.
      if ( (qstart < 0) || ! isOnlySpaces( tag, equals+1, qstart) )
      {
        // No quote
        for(int i=equals+1; i < tag.length(); i++)
        {
          if ( tag.charAt(i) != ' ' )
          {
            int qend=tag.indexOf(" ",i);
            if ( qend < 0 ) qend=tag.length();
            href= tag.substring(i,qend).trim();
            break;
          }
        }
      }
      else
      {
        int qend=tag.indexOf(""+quote,qstart+1);
        // An opening quote with no closing quote drops the whole link.
        if ( qend < 0 ) continue;
        href=tag.substring(qstart+1,qend).trim();
      }
      links.add(href);
    }

    String[] linkArr=new String[links.size()];
    links.toArray(linkArr);
    return linkArr;
  }

  /**
   * The URL's file part is cut at any query and at its last slash, so for a listing URL ending in
   * "/" it becomes empty and localF is localDir itself. The whole page is buffered in memory,
   * decoded with the platform charset, and its links are resolved against the listing URI. An
   * error ends this listing but not the downloads already submitted.
   */
  private static void processDir(String urlName, File localDir)
  {
    try
    {
      URL url= new URL(urlName);
      String file= url.getFile();
      int qindex= file.indexOf("?");
      if ( qindex >= 0) file=file.substring(0,qindex);
      int index= file.lastIndexOf("/");
      if ( index > 0 ) file = file.substring(index+1);
      file= URLDecoder.decode(file);
      System.out.println("Downloading directory listing: "+urlName);

      File localF= new File(localDir,file);
      if ( ! isWithin(localDir, localF) )
      {
        System.out.println("Skipping directory outside output dir: "+urlName);
        return;
      }
      if ( ! localF.exists() ) localF.mkdirs();
      URLConnection connection= openConnection(url); 

      InputStream inputStream = connection.getInputStream();
      ByteArrayOutputStream outputStream= new ByteArrayOutputStream();

      byte[] buff= new byte[1024*1024];
      int c;
      for(;;)
      {
         c= inputStream.read(buff);
         if ( c < 0 ) break;
         outputStream.write(buff,0,c);
      }
      inputStream.close();

      String[] links= extractLinks( new String(outputStream.toByteArray()) );
      System.out.println("Got Directory list with "+links.length+" links");
      URI uri= url.toURI();

      for(int i=0; i < links.length; i++)
      {
        String link= links[i];
        String resolved= null;
        try
        {
          // Links that URI cannot resolve are skipped.
          resolved= uri.resolve( link ).toString();
        }
        catch(Exception e)
        {
          continue;
        }
        if ( resolved != null )
        {
          if ( resolved.endsWith("/") )
          {
            // recurse only below this listing: parent and root links would repeat it endlessly
            if ( !resolved.startsWith(uri.toString()) || resolved.length() == uri.toString().length() ) continue;
            // Takes the link's last segment as the local subdirectory name. For "sub/dir/" the
            // search for "/" starts before the trailing slash and finds the one after "sub",
            // giving "dir/", which becomes "dir" once slashes are removed.
            link=link.substring(link.lastIndexOf("/",link.length()-2)+1).replace("/","");
            File subDir= new File(localDir,link);
            if ( ! isWithin(localDir, subDir) ) continue;
            // Subdirectories are walked recursively on the calling thread, while files go to the
            // pool.
            processDir(resolved,subDir);
          }
          else executor.submit( new Downloader(resolved,localDir));
        }
      }
    }
    catch(Exception e)
    {
      System.out.println("Error getting dir list: "+e);
      e.printStackTrace();
    }
  }

  static class Downloader implements Runnable
  {
    String targetURL;
    File destDir;
    /**
     * The count is raised here, before the task is submitted, so main cannot read zero while a
     * task waits in the queue; the finally in run undoes it even if the download throws.
     */
    Downloader(String target, File destDir)
    {
      this.targetURL= target;
      this.destDir=destDir;
      pendingJobs.incrementAndGet();
    }
    public void run()
    {
        
      try{downloadWithRetries(targetURL,destDir,100);}
      finally{pendingJobs.decrementAndGet();}
    }
  }

  /**
   * Retries while downloadFile returns false, doubling the sleep each time up to five minutes:
   * 500, 1000, 2000 ms and so on, 256000 ms on the tenth wait and 300000 ms after that. After
   * maxRetries failures it gives up without a message.
   */
  private static void downloadWithRetries(String urlName,File destDir,
                                          int maxRetries)
  {
    long waitT=500;
    for(int i=0; i < maxRetries; i++)
    {
      if ( downloadFile(urlName,destDir) ) return;
      try{Thread.sleep(waitT);}
      catch(Exception e){}
      waitT= Math.min( waitT*2, 1000*60*5);
    }
  }

  /**
   * Returns true when nothing is left to do: the file was written, skipped as unchanged, skipped
   * for lying outside destDir, or failed with FileNotFoundException. Any other exception returns
   * false so the caller retries.
   */
  private static boolean downloadFile(String urlName,File destDir)
  {
    try
    {
      URL url= new URL(urlName);
      String file= url.getFile();
      int qindex= file.indexOf("?");
      if ( qindex >= 0) file=file.substring(0,qindex);
      int index= file.lastIndexOf("/");
      if ( index > 0 ) file = file.substring(index+1);
      file= URLDecoder.decode(file);
      File localF= new File(destDir,file);
      if ( ! isWithin(destDir, localF) )
      {
        System.out.println("Skipping file outside output dir: "+urlName);
        return true;
      }
      System.out.println("Downloading file: "+file);
      URLConnection connection= openConnection(url); 
      int len= connection.getContentLength();
      long mt= connection.getLastModified();

      InputStream inputStream = connection.getInputStream();
  
      // Without -clobber, an existing file is kept when its length equals the reported content
      // length and its modification time matches to the second. An unknown length (-1) never
      // matches, so such files are downloaded again.
      if ( !clobber && localF.exists() && localF.isFile() )
      {
        boolean lenSame = len >= 0 && localF.length() == len;
        // Both times are compared in whole seconds, so 12345999 and 12345000 ms both give 12345.
        boolean modifiedSame = mt/1000 == localF.lastModified()/1000;
        if ( modifiedSame && lenSame) return true;
      }

      localF.createNewFile();
      FileOutputStream fout= new FileOutputStream(localF);

      byte[] buff= new byte[1024*1024];
      int c;
      for(;;)
      {
         c= inputStream.read(buff);
         if ( c < 0 ) break;
         fout.write(buff,0,c);
      }

      fout.close();
      inputStream.close();
      // Copying the server's timestamp onto the file lets the unchanged-file check match on the
      // next run.
      localF.setLastModified(mt);
      return true;
    }
    catch(Exception e)
    {
      System.out.println("Error getting file: "+e);
      // a missing file or a local file that can't be written: no retry can succeed
      if ( e instanceof FileNotFoundException ) return true;
    }
    return false;
  }

  /**
   * Daemon threads let the JVM exit once main returns, even though the pool is never shut down.
   */
  private static class DaemonThreadFactory implements ThreadFactory 
  {
    public Thread newThread( Runnable r) 
    {
      Thread t = new Thread(r);
      t.setDaemon(true);
      return t;
    }

  }


  public static void main(String[] args)
         throws Exception
  {
    boolean recurse= ArgProcessor.hasSwitch(args,"r");
    clobber= ArgProcessor.hasSwitch(args,"clobber");
    timeout=ArgProcessor.getIntArg(args,"timeout",timeout);
    // Values below 1000 are read as seconds, so -timeout 30 becomes 30000 ms, while -timeout 45000
    // stays as given.
    if ( timeout < 1000 ) timeout*=1000;
    String outDirName= ArgProcessor.getArg(args,"out",null);
    int threads= ArgProcessor.getIntArg(args,"threads",10);
    String urlName= ArgProcessor.getArg(args,"url",null);
    if ( urlName == null )
    {
      String[] s= ArgProcessor.extractNonOptions(args);
      for(int i=0; i < s.length; i++)
        if ( s[i].startsWith("http://") )
        {
          urlName= s[i];
          break;
        }
    }
    if ( urlName == null )
    {
      System.out.println("Usage: http://.....  [-r for recursive downloads, -clobber to force overwrite existing files -out <output dir>]");
      return;
    }

    File outDirF= new File(System.getProperty("user.dir"));
    if ( outDirName != null )
    {
      // A path starting with "/" is used as is; any other path is taken relative to the working
      // directory.
      if ( outDirName.startsWith("/") ) outDirF= new File(outDirName);
      else outDirF=new File(outDirF,outDirName);
    }

    if ( ! outDirF.exists() || ! outDirF.isDirectory() ) outDirF.mkdirs();
    // With -r the URL gets a trailing slash, so it is handled as a directory listing below.
    if ( recurse && ! urlName.endsWith("/")) urlName=urlName+"/";
    URL url = new URL(urlName);
    if ( url.getFile().endsWith("/") )
    {
      executor= Executors.newFixedThreadPool(threads, new DaemonThreadFactory() );
      processDir(urlName,outDirF);
    }
    else downloadWithRetries(urlName,outDirF,100);
    // Each pass sleeps a second and then waits up to five more seconds for the pool, leaving once
    // pendingJobs reaches zero. In single-file mode pendingJobs is already zero, so one pass ends
    // the loop.
    for(;;)
    {
      try
      {
        Thread.sleep(1000);
        executor.awaitTermination(5000,TimeUnit.MILLISECONDS);
      } catch(Exception e) {}
      if ( pendingJobs.get() <= 0 ) break;
    }
  }
}
