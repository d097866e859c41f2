package org.mivitec.client;

import java.net.MalformedURLException;
import java.net.URL;

/** Redirects a URL to an alternative one. */
public interface URLRedirector {

    /** A hook for altering the target of a request before launching it. */
    public URL redirectURL(URL original) throws MalformedURLException;

}
