/*
 * Builds a jar in memory once, at construction, from the loader's classes whose names match a
 * FileNameMatcher, and serves it as static data. The other constructors all reach the
 * Manifest/matcher/URLClassLoader one. They build the manifest from title, version and vendor
 * strings, or compile one or several patterns into a matcher. They can default the loader to the
 * class path loader or wrap a code-base directory in a new URLClassLoader. The bytes, an ETag
 * derived from them and the jar content type go into inherited StaticDataHandler fields, with
 * cache time -1 seconds.
 */
package org.mivitec.http;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Manifest;

import org.mivitec.util.FileNameMatcher;
import org.mivitec.util.JarUtils;
import org.mivitec.util.ResourceUtils;

/**
 * Supports serving dynamic Jar files, built from the classes of a class loader that match a file name pattern.
 */
public class DynamicJarHandler extends StaticDataHandler {

    public DynamicJarHandler(String title, String version,
        String vendor, String implTitle, String implVersion, String pattern)
                    throws IOException {
        this(JarUtils.createManifest(title, version, vendor, implTitle, implVersion), FileNameMatcher
                        .createBasicFileNameMatcher(pattern));
    }

    public DynamicJarHandler(String title, String version,
        String vendor, String implTitle, String implVersion, String[] pattern)
                    throws IOException {
        this(JarUtils.createManifest(title, version, vendor, implTitle, implVersion), FileNameMatcher
                        .createBasicFileNameMatcher(pattern));
    }

    public DynamicJarHandler(String title, String version,
        String vendor, String implTitle, String implVersion, FileNameMatcher nameMatcher)
                    throws IOException {
        this(JarUtils.createManifest(title, version, vendor, implTitle, implVersion), nameMatcher);
    }

    public DynamicJarHandler(Manifest m, FileNameMatcher nameMatcher)
                    throws IOException {
        this(m, nameMatcher, ResourceUtils.getClassPathLoader());
    }

    public DynamicJarHandler(Manifest m, FileNameMatcher nameMatcher, File codeBase)
                    throws IOException {
        // The directory becomes a file URL that is the new loader's only entry.
        this(m, nameMatcher, new URLClassLoader(new URL[] {
            codeBase.toURI().toURL()
        }));
    }

    public DynamicJarHandler(Manifest m, FileNameMatcher nameMatcher, URLClassLoader cl)
                    throws IOException {
        // Built once, so later class changes are not reflected.
        rawData = JarUtils.createJar(m, nameMatcher, cl);
        // ETag depends only on the jar bytes.
        eTag = HTTPUtils.getUtils().createETag(rawData);
        contentType = "application/java-archive";
        // no caching by default
        setJarCacheTime(-1);
    }

    /**
     * Delegates to the inherited per-seconds setter.
     */
    public void setJarCacheTime(int sec) {
        setCacheTimeSeconds(sec);
    }

    /**
     * Equivalent of calling <pre>setJarCacheTime(-1);</pre>
     */
    public void preventJarCache() {
        setCacheTimeSeconds(-1);
    }

    /**
     * Note: modifying the array is allowable - but not recommended given the fixed nature of the format of the data in general.
     */
    public byte[] getRawJarBytes() {
        // Returns the held array itself, so edits alter rawData while eTag keeps its
        // construction-time value.
        return rawData;
    }

}
