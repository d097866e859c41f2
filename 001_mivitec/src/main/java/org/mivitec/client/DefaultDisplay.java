package org.mivitec.client;

import java.awt.Graphics;

/**
 * The display shown for a container without its own display: the Mivitec logo on the background.
 */
public class DefaultDisplay extends MivitecDisplay {

    /**
     * Paints only the default view, not any child components' content.
     */
    protected void paintComponent(Graphics g) {
        paintDefaultView(g);
    }
}
