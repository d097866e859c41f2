package org.mivitec.client;

import static org.junit.jupiter.api.Assertions.*;
import static org.mivitec.server.RelayServerTest.waitFor;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.mivitec.gui.ApplicationFrame;
import org.mivitec.http.server.Server;
import org.mivitec.server.MivitecServer;

/** The desktop start (MivitecND) against the relay on loopback, and MivitecApplet's own slips */
@Timeout(60)
public class GuiClientStartTest
{
	static final String NML = "<service id=\"cmd\" code=\"org.mivitec.services.CommandService\" default=\"true\"/>\n"
			+ "<container id=\"kid\">kid body</container>\n";
	static final File ID_FILE = new File(ClientIDStore.CLIENT_STORE_FILE_NAME);
	static boolean idFileExisted;

	@TempDir
	static Path dir;
	static int relayPort;
	static Server relay;
	static JFrame window;
	static MivitecApplet applet;

	/** records System.exit instead of ending the VM */
	static class ExitTrap extends SecurityManager
	{
		volatile boolean exitCalled;
		public void checkPermission(Permission p) { }
		public void checkPermission(Permission p, Object context) { }
		public void checkExit(int status)
		{
			exitCalled = true;
			throw new SecurityException("exit trapped");
		}
	}

	static JFrame appletWindow()
	{
		for (Frame f : Frame.getFrames())
			if (f instanceof JFrame && f.isVisible() && f.isUndecorated()
					&& ((JFrame) f).getContentPane().getComponentCount() > 0
					&& ((JFrame) f).getContentPane().getComponent(0) instanceof MivitecApplet)
				return (JFrame) f;
		return null;
	}

	@BeforeAll
	static void startRelay() throws Exception
	{
		idFileExisted = ID_FILE.exists();
		File webRoot = dir.resolve("webroot").toFile();
		webRoot.mkdirs();
		Files.writeString(new File(webRoot, "Default.nml").toPath(), NML);
		try (ServerSocket s = new ServerSocket(0)) { relayPort = s.getLocalPort(); }
		relay = MivitecServer.startMivitecRelay(relayPort, webRoot, dir.resolve("MivitecFirewall.txt").toFile(),
				dir.toFile());
	}

	@AfterAll
	static void stopAll() throws Exception
	{
		if (applet != null) applet.stop();
		if (window != null) SwingUtilities.invokeAndWait(() -> window.dispose());
		if (relay != null) relay.close();
		if (!idFileExisted) ID_FILE.delete();
	}

	@Test
	void startBuildsTheWindowAndLogsInToTheRelay() throws Exception
	{
		MivitecND.main(new String[] {"codebase", "http%3A%2F%2F127.0.0.1%3A" + relayPort + "%2F", "root", "Default.nml"});
		waitFor(() -> appletWindow() != null);
		SwingUtilities.invokeAndWait(() -> { }); // the UIBuilder has finished
		window = appletWindow();
		applet = (MivitecApplet) window.getContentPane().getComponent(0);
		assertEquals(ApplicationFrame.getScreenCentredBounds(800, 600), window.getBounds());

		MainDisplay display = applet.getMainDisplay();
		waitFor(() -> display.getCurrentContainer() != null && display.getCurrentContainer().getClientID() != null);
		Container shown = display.getCurrentContainer();
		while (shown.getParent() != null)
			shown = shown.getParent();
		Container root = shown;
		assertEquals("http://127.0.0.1:" + relayPort + "/mivitec/" + root.getClientID(), root.getAbsolutePath());
		// the command service shows itself; it accepts connections while listening
		waitFor(() -> root.childCount() == 2 && display.getCurrentContainer() != root
				&& display.getCurrentContainer().isAcceptingConnections());
		Container cmd = display.getCurrentContainer();
		// the default service at the top serves the client's root path, so the root accepts connections too
		waitFor(() -> root.isAcceptingConnections());
		assertEquals(root.getAbsolutePath() + "/cmd", cmd.getAbsolutePath());

		// a right click opens the popup, which lists the root's children
		Robot robot = new Robot();
		Point centre = new Point(window.getX() + 400, window.getY() + 300);
		robot.mouseMove(centre.x, centre.y);
		robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		waitFor(() -> MenuSelectionManager.defaultManager().getSelectedPath().length > 0);
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		JPopupMenu popup = (JPopupMenu) path[0];
		assertTrue(popup instanceof MivitecApplet.AppletPopup);
		SwingUtilities.invokeAndWait(() -> {
			GuiClientDisplayTest.item(popup, root.getRelativePath() + "/kid");
			GuiClientDisplayTest.item(popup, root.getRelativePath()).doClick();
			assertSame(root, display.getCurrentContainer());
			GuiClientDisplayTest.item(popup, "Show Container Details").doClick();
		});
		// the details show the root's console and the NML from the relay
		SwingUtilities.invokeAndWait(() -> {
			JTabbedPane tabs = (JTabbedPane) GuiClientDisplayTest.all(display, JTabbedPane.class, new ArrayList<>()).get(0);
			JTextArea console = (JTextArea) GuiClientDisplayTest.all(tabs.getComponentAt(0), JTextArea.class, new ArrayList<>()).get(0);
			assertTrue(console.getText().contains("Login OK. Mivitec Client Alias: " + root.getClientID()), console.getText());
			JTextArea nml = (JTextArea) GuiClientDisplayTest.all(tabs.getComponentAt(1), JTextArea.class, new ArrayList<>()).get(0);
			assertEquals(NML, nml.getText());
		});

		// a click on the path of a container that accepts connections browses to its external URL
		URI[] browsed = {null};
		SwingUtilities.invokeAndWait(() -> {
			MainDisplay other = new MainDisplay() {
				protected void browseToContainer(URI target) { browsed[0] = target; }
			};
			other.setContainer(cmd);
			other.setSize(600, 400);
			other.paint(new BufferedImage(600, 400, BufferedImage.TYPE_INT_ARGB).createGraphics());
			other.mouseClicked(new MouseEvent(other, MouseEvent.MOUSE_CLICKED, 0, 0, 20, 400 - 14, 1, false));
		});
		assertEquals(URI.create(cmd.getAbsolutePath()), browsed[0]);
	}

	@Test
	void closeKeepsTheVMWhenItReturnsFalse() throws Exception
	{
		URL codebase = new URL("http://127.0.0.1:" + relayPort + "/");
		Map params = new HashMap();
		params.put("embedded", "true");
		MivitecApplet embedded = new MivitecApplet();
		embedded.init(params, codebase);
		MivitecApplet draggedOut = new MivitecApplet();
		draggedOut.init(new HashMap(), codebase);
		boolean[] listened = {false};
		draggedOut.setAppletCloseListener(e -> listened[0] = true);
		MivitecApplet desktop = new MivitecApplet();
		desktop.init(new HashMap(), codebase);

		ExitTrap trap = new ExitTrap();
		System.setSecurityManager(trap);
		try {
			assertFalse(embedded.close());
			assertFalse(draggedOut.close());
			assertTrue(listened[0]);
			assertFalse(trap.exitCalled);
			// the desktop client's close does end the VM
			assertTrue(desktop.close());
			assertTrue(trap.exitCalled);
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	void desktopStartSetsTheUserAgent() throws Exception
	{
		URL codebase = new URL("http://127.0.0.1:" + relayPort + "/");
		MivitecSystem.systemProperties.remove("userAgent");
		new MivitecApplet().init(new HashMap(), codebase);
		assertEquals("Java/" + System.getProperty("java.version"), MivitecSystem.getProperty("userAgent"));
		Map params = new HashMap();
		params.put("userAgent", "Mozilla%2F5.0");
		new MivitecApplet().init(params, codebase);
		assertEquals("Mozilla/5.0", MivitecSystem.getProperty("userAgent"));
	}
}
