package org.mivitec.gui;

import org.mivitec.util.GUIUtils;

/**
 * Static helper only. The trace text comes from GUIUtils.
 */
public class ErrorPanel {

    /** The stack trace of the given throwable as text */
    public static String getErrorTrace(Throwable t) {
        return GUIUtils.getErrorTrace(t);
    }
}
