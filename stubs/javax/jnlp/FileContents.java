/*
 * Stand-in for javax.jnlp.FileContents of Java Web Start (JNLP API): the members ClientIDStore calls.
 */
package javax.jnlp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileContents {
    public InputStream getInputStream() throws IOException;

    public OutputStream getOutputStream(boolean overwrite) throws IOException;
}
