/*
 * Stand-in for javax.jnlp.PersistenceService of Java Web Start (JNLP API): the members ClientIDStore calls.
 */
package javax.jnlp;

import java.io.IOException;
import java.net.URL;

public interface PersistenceService {
    public static final int CACHED = 0;

    public long create(URL url, long maxsize) throws IOException;

    public FileContents get(URL url) throws IOException;

    public void delete(URL url) throws IOException;

    public void setTag(URL url, int tag) throws IOException;
}
