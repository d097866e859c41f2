package org.mivitec.loader;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 * Picks the server to get the client JNLP from: the JNLP URL given as the first argument,
 * once it answers.
 */
public class MivitecServerSelector {
	private URL jnlpLocation;

	public MivitecServerSelector(String args[]) throws MalformedURLException {
		if (args.length == 0) throw new IllegalArgumentException("Usage: MivitecClientLoader <JNLP URL> [-key value ...]");
		jnlpLocation = new URL(args[0]);
	}

	/** Returns the JNLP URL once a GET of it succeeds, retrying with growing delays until then. */
	public String getBestServerLocationWithRetries() {
		long delay = MivitecClientLauncher.MIN_DELAY;
		while (true) {
			try {
				URLConnection conn = jnlpLocation.openConnection();
				// A failure here is ignored and the probe goes ahead anyway.
				try { conn.setUseCaches(false); } catch (Exception e) { }
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				// Opening the stream performs the GET. Closing it unread is enough to know the
				// server answers.
				conn.getInputStream().close();
				return jnlpLocation.toString();
			} catch (Exception e) {
				System.out.println(new Date() + ": " + jnlpLocation + " not available (" + e + ") - retry in " + (delay / 1000) + " seconds");
			}
			try { Thread.sleep(delay); } catch (InterruptedException e) { }
			// The delay doubles after each failed attempt, up to MAX_DELAY.
			delay = Math.min(2 * delay, MivitecClientLauncher.MAX_DELAY);
		}
	}
}
