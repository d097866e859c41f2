/*
 * Exposes the environment a client runs in: its root NML location, code and document bases,
 * startup parameters, utilisation, main display and reload or close controls.
 */
package org.mivitec.client;

import java.net.URI;
import java.net.URL;

public interface MivitecSystemContext {

   public URI getRootNML();

   public URL getCodeBase();

   public URL getDocumentBase();

   public String getStartupMessages();

   public String getParameter(String name);

   public int getUtilisationPercent();

   public boolean isBackgroundClient();

   public void reload();

   public boolean close();

   public MainDisplay getMainDisplay();

   public String getTerminateKey();

}
