/*
 * Repeatedly fetches one fixed URL through a local server on port 82 and prints how many bytes
 * each response held, as a simple responsiveness check. main starts run on a single thread, which
 * loops without end; each failure is printed and the loop carries on.
 */
package org.mivitec.server;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

/**
 * Used to test server responsiveness.
 *
 */
public class LoadTester implements Runnable
{

  public static String[] LOCATIONS = 
    {
    "http://www.yahoo.co.uk",
    "http://www.microsoft.com",
    "http://www.google.com",
    "http://www.bbc.co.uk"
    };
  
  private static Random random = new Random();
  
  public void run()
  {
    // Declared outside the try so that the catch block can still name the URL that failed.
    URL url = null;
    while (true)
    {
      try
      {
        url = new URL("http://localhost:82/mivitec/www.google.co.uk/fiance");
        URLConnection connection = url.openConnection();
        connection.setRequestProperty("User-Agent", "Internet Explorer");
        
        int totalRead = 0;
        InputStream input = connection.getInputStream();
        byte[] data = new byte[1024];
        try
        {
          while (true)
          {
            int read = input.read(data);
            // A negative count marks end of stream; the finally below closes the stream even if a
            // read throws.
            if (read < 0 )
              break;
            totalRead += read;
          }
        }
        finally
        {
          input.close();
        }
        System.out.println("Read " + totalRead + " from " + url);
      }
      catch (Exception ex)
      {
        System.out.println("ERROR " + ex + " from " + url);
      }
    }
  }
  
  public static void main(String[] args)
  {
    new Thread(new LoadTester()).start();
  }
  
}
