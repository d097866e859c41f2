package org.mivitec.http;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Maps a directory to be serviced 'under-the-covers'.
 *
 * May be used to handle GET, POST and HEAD requests.
 * <br><br>
 * Caching is supported, for resources, to enhance performance of resource transfer.
 * The caching by default is very simple - all caching is performed 'in memory'
 * - it isnt persistent across server stop/starts.
 * To turn this off, pass false as the useCache argument to the constructor.
 * <br><br>
 * The caching is only used for files up to 8MB in size.
 * The max cache size used for all files held in memory is 128M (this is NOT enforced -
 * once the cache gets this big, it uses direct data read/write - as incomming files are actually
 * not added to the cache - the &quot;once bigger than&quot; line is crossed.
 * Therefore due to GC/memory requirements, the actual cache size may be marginally bigger - but it will not grow further.
 *
 */
public class DirectoryHandler implements HTTPRequestHandler {

    public static final int CACHEABLE_DATA_LIMIT = 1024 * 1024 * 8; // 8MB

    public static final int CACHE_SIZE_LIMIT = 1024 * 1024 * 128; // 128MB

    protected File directory;

    protected boolean useCache;

    /**
     * Maps absolute path to a SoftReference holding a ByteArraySeekable, guarded by synchronizing
     * on the map. Iteration starts at the least recently used entry.
     */
    protected LinkedHashMap cache;

    protected int cacheTime;

    /** Uses volatile since holding on update is not a big issue */
    private volatile int cacheSize = 0;

    /**
     * Time of the last full rescan; zero forces a rescan on the next lookup.
     */
    private volatile long lastFlush = 0;

    /** Date formatters are not thread safe
     * - so just have a singleton to always access
     * and synch as needed */
    protected DateFormat DF = new java.text.SimpleDateFormat("yyyy/MM/dd    HH:mm:ss", DateFormatSymbols.getInstance(Locale.US));

    public DirectoryHandler(File f) throws IOException {
        this(f, true);
    }

    public DirectoryHandler(File dir, boolean useCache) throws IOException {
        this.useCache = useCache;
        if (!dir.exists()) {
            throw new IOException(dir + " does not exist");
        }
        if (!dir.isDirectory()) {
            throw new IOException(dir + " is not a directory");
        }
        this.directory = dir;
        // In seconds.
        cacheTime = 60 * 60; // 1hr by default
        // Capacity 1024 and load factor 0.7; true selects access order, so get moves an entry to
        // the end.
        cache = new LinkedHashMap(1024, 0.7f, true);
        // this is an LRU cache - we only prevent 'growth beyond CACHE_SIZE_LIMIT'
        // and we rescan every 10s
    }

    public void setCacheTime(int c) {
        this.cacheTime = c;
    }

    /**
     * readData returns the bytes copied, 0 at end of data, and -1 when the offset is past the end
     * of dst.
     */
    public static abstract class Seekable {

        public abstract int readData(byte[] dst, int offset, int max) throws IOException;

        public abstract long length();

        public abstract void seek(long pos) throws IOException;

        public abstract long getLastModified();

        public abstract String getETag();

        public abstract void dispose();
    }

    public static class ByteArraySeekable extends Seekable {

        int pos;

        String eTag;

        byte[] data;

        long created;

        public ByteArraySeekable(byte[] data) {
            this.data = data;
            // Truncated to whole seconds to match the second resolution of HTTP dates, for example
            // 12345 ms becomes 12000.
            created = System.currentTimeMillis() / 1000 * 1000;
            eTag = "ET" + created;
        }

        /**
         * Shares the data and ETag but has its own position, so concurrent responses read
         * independently.
         */
        public ByteArraySeekable(ByteArraySeekable parent) {
            pos = 0;
            this.data = parent.data;
            eTag = parent.eTag;
            created = parent.created;
        }

        public void dispose() {

        }

        public String getETag() {
            return eTag;
        }

        public long getLastModified() {
            return created;
        }

        public long length() {
            return data.length;
        }

        public void seek(long l) throws IOException {
            // Any seek to length or beyond throws, including seek(0) on empty data.
            if (l >= data.length) {
                throw new IllegalStateException("Seek beyond data length");
            }
            pos = (int)l;
        }

        public int readData(byte[] dst, int offset, int size) throws IOException {
            // The count is clipped to the room in dst and the data left. For example, with 100
            // bytes, pos 90 and size 64, it copies 10.
            int x = Math.min(dst.length - offset, size);
            if (x < 0) return -1;
            x = Math.min(data.length - pos, x);
            if (x < 0) {
                return -1;
            }
            if (x == 0) {
                // EOF, no need for complex data exchange
                return 0;
            }
            System.arraycopy(data, pos, dst, offset, x);
            pos += x;
            return x;

        }
    }

    /**
     * File seek reader
     */
    public class FileSeekable extends Seekable {

        File f;

        long fileLength;

        RandomAccessFile raf;

        /**
         * Length is fixed here, so reads never go past it even if the file grows. The file is
         * opened on the first seek or read.
         */
        public FileSeekable(File file) throws IOException {
            f = file;
            fileLength = file.length();
        }

        /**
         * If the file was never opened, close fails inside the try and the failure is ignored.
         */
        public synchronized void dispose() {
            try {
                raf.close();
            }
            catch (Exception xx) {
            }
        }

        public long getLastModified() {
            return f.lastModified();
        }

        /**
         * The tag changes whenever the file's modification time changes.
         */
        public String getETag() {
            return "LF" + f.lastModified();
        }

        public synchronized void seek(long l) throws IOException {
            if (raf == null) {
                raf = new RandomAccessFile(f, "r");
            }
            raf.seek(l);
        }

        public long length() {
            return fileLength;
        }

        public synchronized int readData(byte[] dst, int offset, int size) throws IOException {
            if (raf == null) {
                raf = new RandomAccessFile(f, "r");
            }
            int x = Math.min(dst.length - offset, size);
            if (x < 0) return -1;
            x = (int)Math.min(fileLength - raf.getFilePointer(), x);
            if (x < 0) {
                return -1;
            }
            if (x == 0) {
                // EOF, no need for complex data exchange
                return 0;
            }
            raf.readFully(dst, offset, x);
            return x;
        }
    }

    /**
     * Returns an object which can read data from a file.
     * If caching is on, files up to 8MB are held in memory.
     */
    protected Seekable getSeekableFor(File f) throws IOException {
        String key = f.getAbsolutePath();
        // Files over 8 MB, or any file with caching off, are read from disk each time.
        if (useCache && f.length() <= CACHEABLE_DATA_LIMIT) {
            synchronized (cache) {
                SoftReference sr = (SoftReference)cache.get(key);
                if (sr != null) {
                    Object o = sr.get();
                    if (o != null) {
                        ByteArraySeekable sba = (ByteArraySeekable)o;
                        // The cached copy is used only if it was read strictly after the file's
                        // last modification.
                        if (sba.getLastModified() > f.lastModified()) {
                            return new ByteArraySeekable(sba);
                        }
                    }
                }

                // either the file is not cached in mem, has since been collected or changed on disk;
                // no matter - we try to update as needed
                long now = System.currentTimeMillis();
                // Runs at most every 10 s. It recounts cacheSize and drops collected entries, so
                // between scans the size can be stale.
                if ((now - lastFlush) > (1000 * 10/* 10s */)) {
                    lastFlush = now;
                    // scan cache to sum sizes
                    // and drop collected entries
                    cacheSize = 0;
                    Iterator it = cache.values().iterator();
                    while (true) {
                        if (!it.hasNext()) break;
                        sr = (SoftReference)it.next();
                        ByteArraySeekable sba = (ByteArraySeekable)sr.get();
                        if (sba == null) {
                            it.remove();
                        } else {
                            cacheSize += sba.length();
                        }
                    }
                }

                // When over the limit, evicts the least recently used entry, serves this file from
                // disk without caching it, and forces a recount on the next call.
                if (cacheSize > CACHE_SIZE_LIMIT) {
                    // oh-oh - lets ditch one - no harm if its out per next scan
                    Iterator it = cache.keySet().iterator();
                    it.next();
                    it.remove();
                    lastFlush = 0; // force overall readjustment
                    return new FileSeekable(f);
                }
            }
            // we DO need to add to cache - the data may not be there yet
            DataInputStream dis = new DataInputStream(new FileInputStream(f));
            // The cast holds because the length is at most 8 MB here.
            byte[] data = new byte[(int)f.length()];
            dis.readFully(data);
            dis.close();
            ByteArraySeekable sba = new ByteArraySeekable(data);
            synchronized (cache) {
                cache.put(key, new SoftReference(sba));
            }
            return sba;
        }
        return new FileSeekable(f);
    }

    /**
     * Values are truncated, for example 1536 gives "1 k" and 5000000 gives "4 m".
     */
    protected String formatLength(long l) {
        if (l < 1024) {
            return String.valueOf(l);
        }
        if (l < 1024 * 1024) {
            return (l / 1024) + " k";
        }
        if (l < 1024 * 1024 * 1024) {
            return (l / (1024 * 1024)) + " m";
        }
        return (l / (1024 * 1024 * 1024)) + " g";
    }

    /**
     * Override to 'improve' the directory list page
     */
    protected ByteArraySeekable getDirectoryHTMLListPage(String p, File dir) {
        return getBasicDirectoryHTMLListPage(p, dir);
    }

    protected boolean includeFileInDirectoryList(File f) {
        return true;
    }

    private File resolveRequestFile(String path) throws IOException {
        // "+" is escaped to %2B first, so decoding keeps a literal plus instead of turning it into
        // a space.
        File f = new File(directory, "/" + URLDecoder.decode(path.replace("+", "%2B"), "UTF-8"));
        String base = directory.getCanonicalPath();
        String target = f.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // Canonical paths resolve ".." and links. The target must be the directory itself or lie
        // under base plus a separator, so a sibling such as "web2" does not pass as being inside
        // "web". Otherwise the caller gets null.
        if (!target.equals(base) && !target.startsWith(prefix)) {
            return null;
        }
        return f;
    }

    private static String escapeHTML(String s) {
        // "&" is replaced first so entities added by the later replacements are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    protected ByteArraySeekable getBasicDirectoryHTMLListPage(String p, File dir) {
        File[] allFiles = dir.listFiles();
        // Cutting the directory URI's length off each file URI leaves a percent-encoded name
        // relative to the directory.
        int chopLen = dir.toURI().toString().length();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        ps.println("<HTML><BODY><TABLE>");
        ps.println(
                        "<TR><TH width=40></TH><TH width=500 align=left>File Name</TH><TH width=250 align=right>Modified</TH><TH width=100 align=right>Size</TH></TR>");
        for (int i = 0; i < allFiles.length; i++) {
            if (!includeFileInDirectoryList(allFiles[i])) {
                // skip
                continue;
            }
            String visName = allFiles[i].toURI().toString().substring(chopLen);
            String fPath = p + "/" + visName;
            // Collapses repeated slashes, for example "/docs/" + "/" + "a" gives "/docs//a", which
            // becomes "/docs/a".
            while (true) {
                if (fPath.indexOf("//") >= 0) {
                    fPath = fPath.replace("//", "/");
                    continue;
                }
                break;
            }

            String formatted = null;
            synchronized (DF) {
                // do this synched !!!!!
                formatted = DF.format(new java.util.Date(allFiles[i].lastModified()));
            }
            ps.print("<TR>");
            ps.print("<TD>");
            ps.print(String.valueOf(i + 1));
            ps.print("</TD>");
            // the URI form is percent-encoded; decode it for display
            try {
                // The href keeps the encoded form, while the shown name is decoded and escaped.
                ps.print("<TD><a href=\"" + fPath + "\">" + escapeHTML(URLDecoder.decode(visName, "UTF-8")) + "</a></TD>");
            }
            catch (UnsupportedEncodingException xxx) {
            }
            ps.print("<TD align=right>");
            ps.print(formatted);
            ps.print("</TD>");
            if (allFiles[i].isDirectory()) {
                ps.print("<TD align=right><font color=green>DIR</font></TD>");
            } else {
                ps.print("<TD align=right>");
                ps.print(formatLength(allFiles[i].length()));
                ps.print(" </TD>");
            }
            ps.println("</TR>");
        }
        ps.println("</TABLE></BODY></HTML>");
        ps.flush();
        return new ByteArraySeekable(baos.toByteArray());

    }

    protected boolean handleHeadRequest(String path, HTTPInputStream request, HTTPOutputStream response)
                    throws IOException {
        Seekable ras = null;
        /*
         * Sets the cache time
         */
        int tempCacheTime = cacheTime;
        File f = resolveRequestFile(path);

        if (f != null && f.exists()) {
            if (f.isDirectory()) {
                // generate a special resource - which represents a directory list
                ras = getDirectoryHTMLListPage(HTTPUtils.getPath(request.getRequestURL()), f);
                // force a flush since it may change
                tempCacheTime = -1;
            } else {
                ras = getSeekableFor(f);
            }
        }
        // False when the path is missing or outside the directory, so the request is left
        // unhandled.
        if (ras == null) {
            return false;
        }
        try {
            long lmt = ras.getLastModified();
            long modCheck = request.getIfModifiedSinceTime();
            long[] ranges =
                            HTTPUtils.getUtils().extractByteRanges(request.getHeaders().getHeader("Range", null));
            // A 304 is sent only when no Range header is present.
            if (modCheck > 0 && lmt <= modCheck && ranges == null) {
                response.configureAsNotModified();
            } else {
                long offset = 0;
                long contentLength = ras.length();
                if (ranges != null) {
                    // A negative end leaves the length alone, so the range runs to the end. For
                    // example, with 1000 bytes and range 100-199, length becomes 200, offset 100,
                    // and 100 bytes are reported.
                    if (ranges[1] >= 0) {
                        contentLength = Math.min(ranges[1] + 1, contentLength);
                    }
                    // Offset is clamped into 0..contentLength.
                    offset = Math.max(0, Math.min(contentLength, ranges[0]));
                    response.configureAsPartialContent();
                } else {
                    response.configureAsOK();
                }
                response.configureCacheControl(ras.getETag(), ras.getLastModified(),
                                tempCacheTime);
                contentLength -= offset;
                response.setContentLengthHeaders(contentLength, false);
            }
        }
        finally {
            // Runs even if configuring fails, so the content type is set and the resource is
            // released.
            response.guessAndSetContentType(path);
            ras.dispose();
        }
        /*
         * dont really want to cache the resource too much - perhaps we check in again in 30s
         */
        response.configureCacheControl(60 / 2);
        response.sendHeaders();
        return true;

    }

    protected boolean handleGetRequest(String path, HTTPInputStream request, HTTPOutputStream response)
                    throws IOException {
        Seekable ras = null;
        /*
         * Sets the cache time
         */
        int tempCacheTime = cacheTime;
        File f = resolveRequestFile(path);

        if (f != null && f.exists()) {
            if (f.isDirectory()) {
                // generate a special resource - which represents a directory list
                ras = getDirectoryHTMLListPage(HTTPUtils.getPath(request.getRequestURL()), f);
                // force a flush since it may change
                tempCacheTime = -1;
            } else {
                ras = getSeekableFor(f);
            }
        }
        if (ras == null) {
            return false;
        }
        try {
            long lmt = ras.getLastModified();
            long modCheck = request.getIfModifiedSinceTime();
            long[] ranges =
                            HTTPUtils.getUtils().extractByteRanges(request.getHeaders().getHeader("Range", null));
            // Unlike HEAD, a Range header does not prevent the 304.
            if (modCheck > 0 && lmt <= modCheck) {
                response.configureAsNotModified();
                response.configureCacheControl(60); // check again in 60s
                response.guessAndSetContentType(path);
                response.sendHeaders();
            } else {
                long offset = 0;
                long contentLength = ras.length();
                if (ranges != null) {
                    if (ranges[1] >= 0) {
                        contentLength = Math.min(ranges[1] + 1, contentLength);
                    }
                    offset = Math.max(0, Math.min(contentLength, ranges[0]));
                    response.configureAsPartialContent();
                } else {
                    response.configureAsOK();
                }
                /*
                 * dont really want to cache the resource too much - perhaps we check in again in 30s
                 */
                response.configureCacheControl(30);
                response.guessAndSetContentType(path);
                response.configureCacheControl(ras.getETag(), lmt, tempCacheTime);
                contentLength -= offset;

                // An empty or fully skipped range sends headers with a zero length.
                if (contentLength <= 0) {
                    // we are done!
                    response.sendHeaders(0);
                } else {
                    // write content
                    synchronized (ras) {
                        ras.seek(offset);
                        byte[] bytes =
                                        new byte[(int)Math.min(1024 * 10/* 10k */, Math.min(contentLength, CACHE_SIZE_LIMIT))];
                        response.configureForFixedLengthContent(contentLength);
                        while (true) {
                            // Reads until contentLength reaches 0. A read of 0 or -1 before then
                            // throws, which turns into the 500 response below.
                            int givenMax = (int)Math.min(bytes.length, contentLength);
                            if (givenMax > 0) {
                                int read = ras.readData(bytes, 0, givenMax);
                                if (read > 0) {
                                    response.write(bytes, 0, read);
                                } else {
                                    // error
                                    throw new IOException("Unexpected short data read on resource " + path);
                                }
                                contentLength -= read;
                            } else {
                                // we are done!
                                break;
                            }
                        }
                    }
                    response.close();
                }
            }
        }
        catch (Exception xx) {
            try {
                // If headers were already sent this may fail, and that failure is ignored.
                response.configureAsServerError();
                response.sendHeaders();
            }
            catch (Exception xxx) {
                // not sure
            }
        }
        finally {
            try {
                ras.dispose();
            }
            catch (Exception ignored) {
            }
        }
        // True even after a failure, because a response was attempted.
        return true;
    }

    /**
     * This implementation does nothing.
     * Override in a child to implement.
     */
    protected boolean handlePostRequest(String path, HTTPInputStream request, HTTPOutputStream response)
                    throws IOException {
        return false;
    }

    public boolean handleRequest(String path, HTTPInputStream request, HTTPOutputStream response)
                    throws IOException {
        if (request.isGet()) {
            return handleGetRequest(path, request, response);
        }
        if (request.isHead()) {
            return handleHeadRequest(path, request, response);
        }
        if (request.isPost()) {
            return handlePostRequest(path, request, response);
        }
        // Methods other than GET, HEAD and POST are not handled.
        return false;
    }

}
