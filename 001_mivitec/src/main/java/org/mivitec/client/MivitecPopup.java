package org.mivitec.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.mivitec.gui.AboutBox;

/**
 * The right-click menu of the Mivitec display.
 * Subclasses supply the utilisation preference and what closing does.
 */
public class MivitecPopup extends JPopupMenu implements ActionListener {
    private MainDisplay display;
    private JMenuItem details, defaultDisplay, browse, about, exit;
    private JMenu utilisation, containers;

    public MivitecPopup(MainDisplay display) {
        this.display = display;
        Container current = display.getCurrentContainer();

        details = add("Show Container Details");
        details.setEnabled(current != null);
        defaultDisplay = add("Show Container Display");

        // the root's children, to switch the display to
        containers = new JMenu("Containers");
        // Climbs through ChildContainer parents to the top. root stays null when no container is
        // current.
        Container root = current;
        while (root instanceof ChildContainer)
            root = ((ChildContainer) root).getParent();
        if (root != null) {
            addContainerItem(root);
            // Only the root and its direct children are listed, not deeper descendants.
            for (int i = 0; i < root.childCount(); i++)
                addContainerItem(root.getChildAt(i));
        }
        containers.setEnabled(root != null);
        add(containers);

        browse = add("Open in Browser");
        browse.setEnabled(current != null && current.isAcceptingConnections());
        addSeparator();

        utilisation = new JMenu("CPU Utilisation");
        int preference = getUtilisationPreference();
        // Offers 10, 20, …, 100. Only the item equal to the preference is checked, so a preference
        // that is not a multiple of ten checks none.
        for (int p = 10; p <= 100; p += 10) {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(p + " %", p == preference);
            // The percent travels as the action command and is parsed in the last branch of
            // actionPerformed.
            item.setActionCommand("" + p);
            item.addActionListener(this);
            utilisation.add(item);
        }
        add(utilisation);
        addSeparator();

        about = add("About Mivitec...");
        exit = add("Exit Mivitec");
        // The container items have their own listeners, so they never reach actionPerformed.
        details.addActionListener(this);
        defaultDisplay.addActionListener(this);
        browse.addActionListener(this);
        about.addActionListener(this);
        exit.addActionListener(this);
    }

    private void addContainerItem(final Container c) {
        JMenuItem item = new JMenuItem(c.getRelativePath());
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                display.setContainer(c);
            }
        });
        containers.add(item);
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        Container current = display.getCurrentContainer();
        if (src == details)
            display.showContainerDetails();
        else if (src == defaultDisplay)
            display.showContainerDisplay();
        else if (src == browse) {
            try {
                // Any failure, including a path that is not a valid URI, is swallowed.
                display.browseToContainer(new URI(current.getAbsolutePath()));
            } catch (Exception ex) {
                // no browser will appear
            }
        }
        else if (src == about) {
            URI page = null;
            try {
                page = new URI(MivitecSystem.getProperty(MivitecSystem.MIVITEC_CODEBASE));
            } catch (Exception ex) {
                // the button then does nothing
            }
            // Null when the display is not inside a JFrame.
            JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, display);
            new AboutBox(frame, "<html><body><h2>Mivitec</h2><p>Version " + MivitecSystem.VERSION_STRING
                    + "</p><p>" + MivitecSystem.getAvailableCores() + " cores, "
                    + MivitecSystem.getAvailableMemory() + " MB</p></body></html>", page).setVisible(true);
        }
        else if (src == exit)
            closeRequested();
        else
            setUtilisationPreference(Integer.parseInt(e.getActionCommand()));
    }

    /**
     * Defaults: 100 percent and no storage. Subclasses replace both.
     */
    protected int getUtilisationPreference() {
        return 100;
    }

    protected void setUtilisationPreference(int percent) {
    }

    protected void closeRequested() {
        display.closeRequested();
    }
}
