package org.mivitec.server;

import static org.junit.jupiter.api.Assertions.*;
import static org.mivitec.http.WebServerTest.body;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.mivitec.client.AbstractListeningService;
import org.mivitec.client.MivitecClient;
import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPResponse;
import org.mivitec.http.server.DynamicPageHandler;
import org.mivitec.http.server.Server;
import org.mivitec.util.XORInputStream;

/**
 * The relay of MivitecServer on loopback ports, with a real headless client (MivitecClient) logged in
 * whose root NML declares a CommandService.
 */
@Timeout(60)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class RelayServerTest
{
	static final String TERMINATE_KEY = "relay-test-key";
	static final String NML = "<service id=\"cmd\" code=\"org.mivitec.services.CommandService\" default=\"true\"/>\n"
		+ "<service id=\"quick\" code=\"org.mivitec.server.RelayServerTest$QuickListener\"/>\n";

	@TempDir
	static Path dir;
	static int relayPort, originPort;
	static Server relay, origin;
	static TestClient client;
	static String alias;

	/** The background client, but one whose terminate key is known and whose close does not end the VM. */
	static class TestClient extends MivitecClient
	{
		volatile boolean closed;
		TestClient(URL codebase) throws Exception
		{
			super(new URL(codebase, "MivitecND.jnlp"), codebase, new HashMap(), "64m");
		}
		public String getTerminateKey() { return TERMINATE_KEY; }
		public boolean close() { closed = true; return false; }
	}

	/** A service that listens with the shortest timeout the relay allows, and no requests come for it. */
	public static class QuickListener extends AbstractListeningService
	{
		protected int getConnectionTimeout() { return 1000; }
		public void handleConnection(InetAddress address, HTTPRequest request, HTTPResponse response) { }
	}

	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	static HttpURLConnection open(String path) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + relayPort + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setConnectTimeout(5000);
		c.setReadTimeout(30000);
		return c;
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; !condition.call(); i++)
		{
			if (i > 400) fail("condition not met in time");
			Thread.sleep(50);
		}
	}

	static Object rootContainer() throws Exception
	{
		Field f = MivitecClient.class.getDeclaredField("rootContainer");
		f.setAccessible(true);
		return f.get(client);
	}

	static void setField(Object target, Class type, String name, long value) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.setLong(target, value);
	}

	/** Makes the client poll the server now instead of in 5 minutes. */
	static void pollNow() throws Exception
	{
		Object root = rootContainer();
		setField(root, root.getClass(), "lastContact", 0);
	}

	static MivitecClientFilter.ClientHandler loggedInHandler()
	{
		MivitecClientFilter.ClientHandler[] handlers = MivitecServer.getClientFilter().getClientList();
		for (int i = 0; i < handlers.length; i++)
			if (handlers[i].isAllocated()) return handlers[i];
		return null;
	}

	@BeforeAll
	static void startRelayAndClient() throws Exception
	{
		File webRoot = dir.resolve("webroot").toFile();
		webRoot.mkdirs();
		Files.writeString(new File(webRoot, "Default.nml").toPath(), NML);
		File firewall = dir.resolve("MivitecFirewall.txt").toFile();
		Files.writeString(firewall.toPath(), "connect deny localhost\n");

		// a second loopback server for /urlproxy/: it answers with the Cookie header it was sent
		originPort = freePort();
		origin = new Server((ip, req, res) -> {
			res.getHeaders().configureAsOK();
			res.sendResponse("cookie=" + req.getHeaders().getHeaderValue("Cookie", "none"));
		});
		origin.listenOn(originPort);

		relayPort = freePort();
		relay = MivitecServer.startMivitecRelay(relayPort, webRoot, firewall, dir.toFile());
		client = new TestClient(new URL("http://127.0.0.1:" + relayPort + "/"));
		waitFor(() -> loggedInHandler() != null && loggedInHandler().online());
		alias = loggedInHandler().getClientInfo().getAlias();
	}

	@AfterAll
	static void stop()
	{
		if (client != null) client.reload();
		if (relay != null) relay.close();
		if (origin != null) origin.close();
	}

	@Test
	@Order(1)
	void loginGivesAnAliasShownOnTheStatusPage() throws Exception
	{
		assertTrue(alias.length() > 0 && alias.indexOf('/') < 0 && alias.indexOf('_') < 0, alias);
		String status = body(open("/mivitec/"));
		assertTrue(status.contains("<a href='" + alias + "'>" + alias + "</a>"), status);
		assertTrue(status.contains("style='color:green'"), status);
		assertTrue(body(open("/")).contains("<a href='" + alias + "'>"));
	}

	@Test
	@Order(2)
	void browserReachesTheClientsCommandService() throws Exception
	{
		HttpURLConnection c = open("/mivitec/" + alias + "/cmd");
		assertEquals(200, c.getResponseCode());
		String page = body(c);
		assertTrue(page.contains(alias) && page.contains("Default.nml"), page);
		HttpURLConnection console = open("/mivitec/" + alias + "/cmd?action=console&clientPath=%2F");
		assertEquals(200, console.getResponseCode());
		assertTrue(body(console).contains("Started command service"));
	}

	@Test
	@Order(3)
	void unknownAliasIsNotFound() throws Exception
	{
		assertEquals(404, open("/mivitec/nosuchclient/cmd").getResponseCode());
	}

	@Test
	@Order(3)
	void editedWebRootFileIsServedAsItIsOnDisk() throws Exception
	{
		File child = dir.resolve("webroot/child.nml").toFile();
		Files.writeString(child.toPath(), "<first/>");
		assertEquals("<first/>", body(open("/child.nml")));
		Files.writeString(child.toPath(), "<second/>");
		assertEquals("<second/>", body(open("/child.nml")));
	}

	@Test
	@Order(3)
	void timedOutListensLeaveNoRequestWaitingForAResponse() throws Exception
	{
		Thread.sleep(4000); // the quick service's listens time out about once a second
		MivitecClientFilter.ClientHandler handler = loggedInHandler();
		synchronized (handler.responseIndex) { assertTrue(handler.responseIndex.size() <= 2, "waiting: " + handler.responseIndex.size()); }
	}

	@Test
	@Order(3)
	void xorStreamGivesAShortMessageWithoutWaitingForMore() throws Exception
	{
		PipedOutputStream peer = new PipedOutputStream();
		XORInputStream in = new XORInputStream(new PipedInputStream(peer), (byte)0xA);
		peer.write(new byte[] { 'h' ^ 0xA, 'i' ^ 0xA });
		byte[] buf = new byte[100];
		assertEquals(2, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> in.read(buf)));
		assertEquals("hi", new String(buf, 0, 2, "US-ASCII"));
	}

	@Test
	@Order(4)
	void urlProxyFetchesForTheClientWithoutTheBrowsersCookie() throws Exception
	{
		HttpURLConnection c = open("/urlproxy/" + alias + "/127.0.0.1:" + originPort + "/page");
		c.setRequestProperty("Cookie", "relaySession=secret");
		assertEquals(200, c.getResponseCode());
		assertEquals("cookie=none", body(c));
	}

	@Test
	@Order(5)
	void firewallDenyRuleHoldsWhateverTheHostsCase() throws Exception
	{
		assertEquals(404, open("/urlproxy/" + alias + "/LocalHost:" + originPort + "/page").getResponseCode());
	}

	@Test
	@Order(6)
	void missingPasswordIsAProtocolError() throws Exception
	{
		MivitecClientFilter filter = MivitecServer.getClientFilter();
		assertThrows(IOException.class, () -> filter.findHandler(0, "hello?clientID=x", true, false, InetAddress.getLoopbackAddress()));
	}

	@Test
	@Order(7)
	void changedRootNMLReachesTheClientAtItsNextPoll() throws Exception
	{
		DynamicPageHandler rootNML = MivitecServer.getRootNMLHandler();
		long before = rootNML.getTemplateLastModified();
		File nml = dir.resolve("webroot/Default.nml").toFile();
		String changed = NML + "<!-- changed -->\n";
		Files.writeString(nml.toPath(), changed);
		nml.setLastModified(before + 5000);
		setField(rootNML, DynamicPageHandler.class, "lastChecked", 0); // as if the 30 s re-check interval had passed
		pollNow();
		Object root = rootContainer();
		waitFor(() -> {
			CharSequence content = ((org.mivitec.client.Container) root).getNMLContent();
			return content != null && content.toString().equals(changed);
		});
		assertEquals(before + 5000, rootNML.getTemplateLastModified());
		waitFor(() -> loggedInHandler() != null && loggedInHandler().online());
		assertEquals(alias, loggedInHandler().getClientInfo().getAlias()); // the same alias after the client logs in again
	}

	@Test
	@Order(8)
	void terminatePageFlagsTheClientWhichStopsAtItsNextPoll() throws Exception
	{
		assertEquals(200, open("/terminate?tk=").getResponseCode());
		assertNull(MivitecServer.getClientRegistry().getClientInfoByAlias(alias).getFlaggedTerminateKey());
		HttpURLConnection c = open("/terminate?tk=" + TERMINATE_KEY);
		assertEquals(200, c.getResponseCode());
		assertTrue(body(c).contains(MivitecServer.getMivitecServerDomainName()));
		assertEquals(TERMINATE_KEY, MivitecServer.getClientRegistry().getClientInfoByAlias(alias).getFlaggedTerminateKey());
		assertEquals(404, open("/urlproxy/" + alias + "/127.0.0.1:" + originPort + "/page").getResponseCode());
		pollNow();
		waitFor(() -> client.closed);
	}

	@Test
	@Order(9)
	void afterLogoutTheAliasRedirectsToTheStatusPage() throws Exception
	{
		client.reload(); // disposes the root container, which logs out
		waitFor(() -> !MivitecServer.getClientRegistry().getClientInfoByAlias(alias).isAllocated());
		HttpURLConnection c = open("/mivitec/" + alias + "/cmd");
		assertEquals(303, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").endsWith("/mivitec/"));
	}
}
