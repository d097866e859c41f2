package org.mivitec.client;

import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * The desktop start of the Mivitec client with a display (the main class of MivitecND.jnlp):
 * hosts a MivitecApplet in a frame. Arguments are URL-encoded key/value pairs, as a JNLP's
 * application-desc arguments, e.g. codebase http://127.0.0.1:8080/ root Default.nml
 */
public class MivitecND {

    public static void main(String[] args) throws Exception {
        Map params = new HashMap();
        // Put first, so an isJNLP argument overrides it.
        params.put("isJNLP", "true");
        // Arguments are taken in key/value pairs. A trailing argument without a value is ignored.
        for (int i = 0; i < args.length - 1; i += 2)
            params.put(URLDecoder.decode(args[i], "UTF-8"), URLDecoder.decode(args[i + 1], "UTF-8"));

        JFrame frame = new JFrame("Mivitec");
        frame.setSize(800, 600);
        MivitecApplet applet = new MivitecApplet();
        frame.getContentPane().add("Center", applet);
        // The codebase argument is required. It becomes the applet's base URL.
        applet.init(params, new URL((String) params.get("codebase")));
        applet.start();
    }
}
