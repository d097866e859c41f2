package org.mivitec.client;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mivitec.gui.JConsolePanel;

/** MainDisplay, its popup, details and default display, on a root container that is not logged in */
public class GuiClientDisplayTest
{
	static final File ID_FILE = new File(ClientIDStore.CLIENT_STORE_FILE_NAME);
	static boolean idFileExisted;
	static RootContainer root;
	static Container child;

	/** a host for a RootContainer: its root NML has no port, its codebase is a closed loopback port */
	static class Context implements MivitecSystemContext
	{
		URL codebase;
		Context(URL codebase) { this.codebase = codebase; }
		public URI getRootNML() { return URI.create("http://127.0.0.1/Default.nml"); }
		public URL getCodeBase() { return codebase; }
		public URL getDocumentBase() { return null; }
		public String getStartupMessages() { return "test start"; }
		public String getParameter(String name) { return null; }
		public int getUtilisationPercent() { return 100; }
		public boolean isBackgroundClient() { return false; }
		public void reload() { }
		public boolean close() { return false; }
		public MainDisplay getMainDisplay() { return null; }
		public String getTerminateKey() { return "k"; }
	}

	@BeforeAll
	static void makeRoot() throws Exception
	{
		idFileExisted = ID_FILE.exists();
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		root = new RootContainer(new Context(new URL("http://127.0.0.1:" + port + "/")));
		child = root.addChildContainer("kid", null, "<p>kid body</p>", null, Long.MAX_VALUE);
	}

	@AfterAll
	static void disposeRoot()
	{
		root.dispose();
		if (!idFileExisted)
			ID_FILE.delete();
	}

	static void onEDT(Runnable r) throws Exception
	{
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> SwingUtilities.invokeAndWait(r));
	}

	static List<Component> all(Component c, Class type, List<Component> found)
	{
		if (type.isInstance(c))
			found.add(c);
		Component[] kids = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
				: c instanceof java.awt.Container ? ((java.awt.Container) c).getComponents() : new Component[0];
		for (Component k : kids)
			all(k, type, found);
		return found;
	}

	static AbstractButton item(Component menu, String text)
	{
		for (Component c : all(menu, AbstractButton.class, new ArrayList<>()))
			if (text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
		fail("no item " + text);
		return null;
	}

	@Test
	void popupOffersItsItemsAndDetailsShowConsoleAndNML() throws Exception
	{
		int[] utilisation = {0};
		boolean[] closed = {false};
		onEDT(() -> {
			MainDisplay display = new MainDisplay();
			display.setContainer(root);
			// a container without its own display shows the default display
			assertTrue(display.getComponent(0) instanceof DefaultDisplay);

			MivitecPopup popup = new MivitecPopup(display) {
				protected int getUtilisationPreference() { return 40; }
				protected void setUtilisationPreference(int p) { utilisation[0] = p; }
				protected void closeRequested() { closed[0] = true; }
			};
			for (String s : new String[] {"Show Container Details", "Show Container Display", "Containers",
					"Open in Browser", "CPU Utilisation", "About Mivitec...", "Exit Mivitec"})
				item(popup, s);
			assertTrue(item(popup, "40 %").isSelected());
			assertFalse(item(popup, "50 %").isSelected());
			assertFalse(item(popup, "Open in Browser").isEnabled()); // not logged in, not accepting
			item(popup, "70 %").doClick();
			assertEquals(70, utilisation[0]);
			item(popup, "Exit Mivitec").doClick();
			assertTrue(closed[0]);

			// the root's children: pick one to display
			item(popup, child.getRelativePath()).doClick();
			assertSame(child, display.getCurrentContainer());

			item(new MivitecPopup(display), "Show Container Details").doClick();
			assertFalse(display.isDefaultDisplay());
			JTabbedPane tabs = (JTabbedPane) all(display, JTabbedPane.class, new ArrayList<>()).get(0);
			assertEquals("Console", tabs.getTitleAt(0));
			assertEquals("NML Source", tabs.getTitleAt(1));
			assertEquals("...Default Display", tabs.getTitleAt(2));
			JTextArea console = (JTextArea) all(tabs.getComponentAt(0), JTextArea.class, new ArrayList<>()).get(0);
			assertTrue(tabs.getComponentAt(0) instanceof JConsolePanel);
			assertEquals(child.getConsoleOutput(), console.getText());
			JTextArea nml = (JTextArea) all(tabs.getComponentAt(1), JTextArea.class, new ArrayList<>()).get(0);
			assertEquals("<p>kid body</p>", nml.getText());

			// the last tab goes back to the display
			tabs.setSelectedIndex(2);
		});
		onEDT(() -> {});
		onEDT(() -> {});
	}

	@Test
	void versionWarningShowsTextAndCloseRequestsClose() throws Exception
	{
		boolean[] closed = {false};
		onEDT(() -> {
			MainDisplay display = new MainDisplay() {
				protected void closeRequested() { closed[0] = true; }
			};
			display.showVersionUpdateWarning("Please update Mivitec");
			JTextArea text = (JTextArea) all(display, JTextArea.class, new ArrayList<>()).get(0);
			assertEquals("Please update Mivitec", text.getText());
			JButton close = (JButton) item(display, "Close");
			assertFalse(closed[0]);
			close.doClick();
			assertTrue(closed[0]);
		});
	}

	@Test
	void pathLineShowsNoPortForAURIWithoutOne() throws Exception
	{
		onEDT(() -> {
			MainDisplay display = new MainDisplay();
			JFrame frame = new JFrame();
			display.setTopFrame(frame);
			display.setContainer(root);
			display.setSize(600, 400);
			display.doLayout();
			BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_ARGB);
			display.paint(img.createGraphics());
			frame.dispose();
			int width = display.getFontMetrics(display.getFont())
					.stringWidth("Trying to log in to Mivitec Server 127.0.0.1 ...");
			int y = 400 - 14;
			assertTrue(display.isOverPathDisplay(new Point(10 + width - 4, y)));
			assertFalse(display.isOverPathDisplay(new Point(10 + width + 4, y)), "text longer than expected");
		});
	}

	@Test
	void childCreateFrameGivesAPlainFrame() throws Exception
	{
		Frame f = ((ChildContainer) child).createFrame(child, "plain");
		try {
			assertNotNull(f);
			assertFalse(f instanceof JFrame);
			assertEquals("plain", f.getTitle());
		} finally {
			f.dispose();
		}
	}
}
