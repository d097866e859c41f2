/*
 * Keeps this client logged in to the server named by its codebase, polls it, and passes HTTP
 * requests that the server relays back to service containers. The constructor makes a random
 * 24-byte triple-DES key and a password hash that goes into every connection URL, then starts a
 * thread that runs run(). Each pass of run() logs in when there is no alias, polls when the last
 * contact is too old, runs housekeeping and closes windows whose containers are disposed. Every
 * exchange uses framed packets: preparePacketData writes them (optionally encrypted with random
 * padding) and readPacket reverses this, turning server error messages into resets of the login
 * state. clientAlias is the shared login state: null means logged out, login sets it, and lease
 * expiry, access denial, poll failure, nonce mismatch on a response and logout clear it.
 */
package org.mivitec.client;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.swing.JFrame;

import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPRequestHeaders;
import org.mivitec.http.HTTPResponse;
import org.mivitec.http.HTTPResponseHeaders;
import org.mivitec.util.Base64;
import org.mivitec.util.ProtocolPacket;
import org.mivitec.util.TripleDES;
import org.mivitec.util.XOROutputStream;

/**
 * The master Mivitec root container, responsible for managing a connection with the Mivitec server.
 */
public class RootContainer extends Container implements Runnable {
	/**
	 * Method names, used both as the path segment after clientConnection in openConnection and as
	 * REQ_TYPE values.
	 */
	public static final String HELLO = "hello";
	public static final String LOGIN = "login";
	public static final String LOGOUT = "logout";
	public static final String POLL = "poll";
	public static final String LISTEN = "listen";
	public static final String ACCEPT = "accept";
	public static final String RESPONSE = "response";
	public static final String CLIENT_CONNECTION = "clientConnection";

	/**
	 * readPacket rejects any reply that does not carry exactly this value under
	 * PROTOCOL_VERSION_KEY.
	 */
	public static final String PROTOCOL_VERSION = "N5.02";
	public static final String EXTERNAL_CLIENT_PATH = "mivitec";
	
	public static final String PROTOCOL_VERSION_KEY = "protocolVersion";

	/**
	 * First 8 bytes of every framed packet; readPacket chooses plain or encrypted decoding by
	 * which of these two values it finds.
	 */
	public final static long MIVITEC_PACKET_MAGIC = 1113105616148872216L;
	public final static long MIVITEC_ENC_PACKET_MAGIC = -8706958676151365386L;

	/**
	 * Keys of values carried inside ProtocolPacket exchanges.
	 */
	public static final String REQ_TYPE = "reqType";
	public static final String CLIENT_ID = "clientID";
	public static final String NML_LAST_MODIFIED = "nmlLastModified";
	public static final String PUBLIC_KEY = "publicKey";
	public static final String PASSWORD = "password";
	public static final String NONCE = "nonce";
	public static final String REQUEST_ID = "requestID";
	public static final String CLIENT_NONCE = "clientNonce";
	public static final String ACCEPT_TIMEOUT = "acceptTimeout";
	public static final String ACCEPT_PATH = "acceptPath";
	public static final String LOGIN_REQUIRED = "loginRequired";
	public static final String CLIENT_ALIAS = "clientAlias";
	public static final String CLIENT_DETAILS = "clientDetails";
	public static final String ERROR_MESSAGE = "errorMessage";
	/**
	 * Error messages the server may return under ERROR_MESSAGE; readPacket compares against these
	 * to reset login state.
	 */
	public static final String CLIENT_LEASE_EXPIRED = "Client Lease Expired";
	public static final String CLIENT_ACCESS_DENIED = "Client Access Denied";
	public static final String IS_DEFAULT = "isDefaultService";
	public static final String TIMEOUT = "timeout";
	public static final String RESPONSE_TIMEOUT = "responseTimeout";
	public static final String TERMINATE_KEY = "terminateKey";


	/**
	 * All timings below are in milliseconds.
	 */
	public static final long CONTACT_LIMIT = 300000; //persistent contact with server every 5 minutes
	public static final long LOGIN_RETRY_DELAY = 30000;
	public static final int NETWORK_TIMEOUT = 30000; //30 seconds
	public static final int MAX_LISTEN_TIME = 120000; //2 minutes
	public static final int MAX_RESPONSE_TIME = 30000; //30 seconds
	public static final int TIMESLICE = 30000; //capacity thermostat switches every 30 seconds

	private URI codebaseURI;
	private byte[] password;
	private MivitecSystemContext systemContext;
	private ClientIDStore idStore;
	/**
	 * Maps each Window created through createFrame or createJFrame to its owning Container; every
	 * access synchronizes on the map itself.
	 */
	private HashMap registeredWindows; //of windows to containers - to hide/dispose when required

	private CPUUsageMeter cpuUsage;
	private String clientID;
	private String pwHash;
	/**
	 * Built once in the constructor and appended to every clientConnection URL, so each request
	 * carries the client ID and password hash.
	 */
	private String connectionQueryString;
	private KeyFactory keyFactory;
	private Cipher publicKeyEncrypter;
	/**
	 * Keyed by the random password; encrypts and decrypts packet bodies and the login client
	 * details.
	 */
	private volatile TripleDES des3;
	private volatile String clientAlias;
	private volatile int loginCount;
	/**
	 * Set while acceptConnection waits on behalf of the root path or a top-level default service,
	 * and cleared on every exit from it.
	 */
	private volatile boolean rootAcceptingConnections;
	/**
	 * A value of -1 means never: lastLoginAttempt -1 makes the next run() pass log in at once, and
	 * nmlLastModified -1 marks the next login as the first.
	 */
	private volatile long lastContact, lastLoginAttempt, nmlLastModified;

	/**
	 * 32 random bytes placed ahead of each encrypted packet body; refilled on each encrypt and
	 * used as a discard buffer when decrypting.
	 */
	private static byte[] randomPacking = new byte[32];
	private static SecureRandom secureRandom = new SecureRandom();
	/**
	 * Shared digest; hashPassword synchronizes on it because a MessageDigest holds running state.
	 */
	private static MessageDigest md5;

	static {
		try {
			md5 = MessageDigest.getInstance("md5");
		} catch (Exception e) {
		}
	}


	public RootContainer(MivitecSystemContext systemContext) {
		super(systemContext.getRootNML(), Long.MAX_VALUE);
		this.systemContext = systemContext;

		// With lastLoginAttempt at -1, now - (-1) exceeds LOGIN_RETRY_DELAY, so the first pass of
		// run() attempts a login straight away.
		lastContact = -1;
		loginCount = 0;
		lastLoginAttempt = -1;
		clientAlias = null;
		rootAcceptingConnections = false;
		nmlLastModified = -1;

		this.log(systemContext.getStartupMessages());

		cpuUsage = new CPUUsageMeter();
		registeredWindows = new HashMap();

		// Any failure in this block is only logged, so the housekeeping thread is not started if
		// an earlier step throws.
		try {
			codebaseURI = systemContext.getCodeBase().toURI();
			idStore = new ClientIDStore(systemContext);
			clientID = idStore.getOrCreateClientID();
			MivitecSystem.systemProperties.put("instanceID", clientID);

			// These 24 random bytes are the triple-DES key; login sends them to the server
			// encrypted with its RSA public key so both ends share the key.
			password = new byte[24];
			secureRandom.nextBytes(password);
			des3 = new TripleDES(password);
			// pwHash is the Base64 MD5 of the UTF-8 client ID followed by the password bytes; both
			// it and the ID are URL-encoded into the query string.
			pwHash = hashPassword(clientID, password);

			connectionQueryString = "?" + CLIENT_ID + "=" + URLEncoder.encode(clientID, "UTF-8") +
					"&" + PASSWORD + "=" + URLEncoder.encode(pwHash, "UTF-8");

			keyFactory = KeyFactory.getInstance("RSA");
			publicKeyEncrypter = Cipher.getInstance("RSA");

			// run() of this instance is the housekeeping loop; the thread is created in this
			// container's thread group and listed as unmanaged before it starts.
			Thread daemon = new Thread(getThreadGroup(), this, "MivitecHouseKeeper");
			getThreadGroup().grabListOfUnmangedThreads();
			getThreadGroup().addToUnmanagedThreadList(daemon);
			daemon.start();
		} catch (Exception e) {
			log("Error constructing Root Container (fatal)", e);
		}
	}

	@Override
	ClassLoader getClassLoader() {
		return systemContext.getClass().getClassLoader();
	}

	@Override
	boolean reloadRequired() {
		// Until a login has set an alias and recorded a contact, no reload is reported; after that
		// the Container rule applies.
		if (clientAlias == null || lastContact == -1) return false;
		return super.reloadRequired();
	}

	@Override
	public void refresh(boolean forceLoad) {
		// Clearing lastLoginAttempt lets run() attempt a login on its next pass instead of waiting
		// out LOGIN_RETRY_DELAY.
		lastLoginAttempt = -1;
		super.refresh(forceLoad);
	}

	@Override
	public String getClientID() {
		// Returns the server-assigned alias, which is null while logged out; getID returns the
		// same value.
		return clientAlias;
	}

	@Override
	public String getID() {
		return clientAlias;
	}

	@Override
	public int getUtilisationPercent() {
		return systemContext.getUtilisationPercent();
	}

	@Override
	void yield(Container c) {
		super.yield(c);
		// Throttles by utilisation: each 30 s slice allows work only during its first percent
		// portion. Example: at 40 percent the limit is 12000 ms, so at now % 30000 = 20000 the
		// delay becomes 10000 ms, sleeping to the next slice boundary. Otherwise the CPU meter's
		// overuse delay stands, and only delays over 100 ms are slept.
		long delay = cpuUsage.getOveruseDelay();
		int percentUtilisation = systemContext.getUtilisationPercent();
		if (percentUtilisation < 100) {
			long now = System.currentTimeMillis();
			if (((now % TIMESLICE) > (percentUtilisation * TIMESLICE / 100))) delay = ((now / TIMESLICE) + 1) * TIMESLICE - now;
		}
		try {
			if (delay > 100) Thread.sleep(delay);
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean isAcceptingConnections() {
		return rootAcceptingConnections;
	}

	@Override
	public long getRefreshDelay() {
		return Long.MAX_VALUE;
	}

	@Override
	public URI getMivitecServerURI() {
		String host = codebaseURI.getHost();
		int port = codebaseURI.getPort();
		if (port >= 0 && port != 80) host = host + ":" + port;
		String uriString = "http://" + host;
		try {
			return new URI(uriString);
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public String getAbsolutePath() {
		// The leading slash makes the result replace the codebase path, giving the codebase host
		// with /mivitec/<alias>.
		return codebaseURI.resolve("/" + EXTERNAL_CLIENT_PATH + "/" + clientAlias).toString();
	}

	@Override
	public String getRelativePath() {
		// acceptConnection strips this path's length from service paths to get the path relative
		// to the root.
		if (clientAlias == null) return "<<root>>/";
		else return "/" + clientAlias;
	}

	@Override
	public URI getLocation() {
		return getContentSource();
	}

	@Override
	public Map getEnv() {
		// System properties are copied first so the container's own environment overrides matching
		// keys; the result is a new map.
		HashMap envCopy = new HashMap();
		envCopy.putAll(MivitecSystem.systemProperties);
		envCopy.putAll(super.getEnv());
		return envCopy;
	}

	@Override
	public String getEnv(String key) {
		// The container environment takes precedence; system properties are only the fallback.
		String result = super.getEnv(key);
		if (result != null) return result;
		return MivitecSystem.getProperty(key);
	}

	@Override
	void revalidateDisplay(Container container, boolean userInteraction) {
		MainDisplay md = systemContext.getMainDisplay();
		if (md == null) return;

		// User interaction switches the display to this container; otherwise the display refreshes
		// only if that container is already shown, so background changes do not switch views.
		if (userInteraction) md.setContainer(container);
		else {
			if (md.getCurrentContainer() == container) {
				md.showContainerDisplay();
			}
		}
	}

	//all Containers can create Frames, but the root will dispose of them...
	@Override
	Frame createFrame(Container container, String name) {
		// Headless environments get null. A disposed root ends the calling thread with
		// ThreadDeath, and each frame is recorded with its container so closeRegisteredWindows can
		// dispose it later.
		if (GraphicsEnvironment.isHeadless()) return null;
		if (isDisposed()) throw new ThreadDeath();
		synchronized (registeredWindows) {
			Frame f = new Frame(name);
			registeredWindows.put(f, container);
			return f;
		}
	}

	@Override
	JFrame createJFrame(Container container, String name) {
		// Same rules as createFrame, for Swing frames.
		if (GraphicsEnvironment.isHeadless()) return null;
		if (isDisposed()) throw new ThreadDeath();
		synchronized (registeredWindows) {
			JFrame f = new JFrame(name);
			registeredWindows.put(f, container);
			return f;
		}
	}

	@Override
	boolean requestSystemExit(Container container) {
		// ThreadDeath stops callers that are still running after the root is disposed.
		if (isDisposed()) throw new ThreadDeath();
		return systemContext.close();
	}

	@Override
	boolean restartClient(Container container) {
		if (isDisposed()) throw new ThreadDeath();
		systemContext.reload();
		return true;
	}

	@Override
	void onAfterLoad() {
		super.onAfterLoad();
		// The alias is cleared only when LOGIN_RETRY_DELAY has passed since the last attempt, so a
		// recent failed attempt still paces the next one.
		if (System.currentTimeMillis() - lastLoginAttempt > LOGIN_RETRY_DELAY) {
			// the retry delay has passed, so reset the login state and allow a new login
			clientAlias = null;
			lastLoginAttempt = -1;
		}
	}

	@Override
	public boolean deleteChild(Container child) {
		// Children of the root are replaced by reloading, never deleted one by one.
		throw new IllegalStateException("Cannot delete children of the Root container - reload the root container instead");
	}

	public static URI stripRedirectionFrom(URI uri) {
		if (uri == null) return uri;
		if (uri.getScheme() != null && (!"http".equals(uri.getScheme()))) return uri;

		String path = uri.getPath();
		String findit = "/urlproxy/";
		int pos = path.indexOf(findit);
		if (pos < 0) return uri;
		String cursor = path.substring(pos + findit.length());
		pos = cursor.indexOf("/");
		if (pos < 0) return uri;
		String encodedHostname = cursor.substring(pos + 1);
		try {
			return new URI("http://" + URLDecoder.decode(encodedHostname, "UTF-8"));
		} catch (Exception ex) {
			return uri;
		}
	}

	@Override
	public URI createRedirectedURI(URI uri, boolean ignoreRepeatVisits) {
		if (uri == null) throw new IllegalStateException("Cannot redirect NULL url");
		if (uri.getScheme() != null && (!"http".equals(uri.getScheme()))) {
			//cannot redirect non-HTTP protocols
			throw new IllegalStateException("Cannot redirect URI: " + uri);
		}
		// The volatile alias is read once into a local so another thread clearing it mid-method
		// cannot mix values.
		String clientAlias = this.clientAlias;
		if (clientAlias == null) {
			throw new IllegalStateException("Client alias is null - cannot redirect URI when not connected to server");
		}
		URI baseURI = codebaseURI;
		try {
			// Any existing proxy prefix is removed first so a redirected URI is not wrapped twice.
			uri = stripRedirectionFrom(uri);
			String hostname = uri.getHost();
			if (hostname == null) {
				//no hostname in URL, in which case we expect the user already intended it to reference the our current server
				return new URI("http", null, baseURI.getHost(), baseURI.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
			}
			String codeBasePath = baseURI.getPath();
			String pathPrefix, proxyPath;
			// pathPrefix is the codebase directory without its trailing slash: /app/ and
			// /app/index both give /app, and a path with no slash gives "".
			if (codeBasePath.endsWith("/")) pathPrefix = codeBasePath.substring(0, codeBasePath.length() - 1);
			else {
				int pos = codeBasePath.lastIndexOf("/");
				if (pos < 0) pathPrefix = "";
				else pathPrefix = codeBasePath.substring(0, pos);
			}
			proxyPath = pathPrefix + "/urlproxy/" + clientAlias + "/" + hostname;
			// Appending _<current millis> to the alias makes each call produce a distinct URL.
			if (ignoreRepeatVisits) proxyPath = pathPrefix + "/urlproxy/" + clientAlias + "_" + System.currentTimeMillis() + "/" + hostname;
			// Only ports above zero are added, so a target with no explicit port keeps just the
			// hostname.
			if (uri.getPort() > 0) proxyPath += ":" + uri.getPort();
			proxyPath += uri.getPath();
			return new URI("http", null, baseURI.getHost(), baseURI.getPort(), proxyPath, uri.getQuery(), uri.getFragment());
		} catch (URISyntaxException ex) {
			throw new IllegalStateException("Failed to redirect URI: " + uri);
		}
	}

	private HttpURLConnection openConnection(String method, int timeout) throws IOException {
		return openConnection(method, timeout, false);
	}

	private HttpURLConnection openConnection(String method, int timeout, boolean streamed) throws IOException {
		// The relative path is resolved against the codebase directory; a fresh random nonce makes
		// every request URL distinct.
		URI location = codebaseURI.resolve(CLIENT_CONNECTION + "/" + method + connectionQueryString +
				"&" + NONCE + "=" + Math.abs(secureRandom.nextLong()));
		HttpURLConnection conn = (HttpURLConnection) location.toURL().openConnection();
		// Chunked 8 KiB streaming lets a body of unknown length be sent as it is written;
		// acceptConnection uses it for RESPONSE.
		if (streamed) conn.setChunkedStreamingMode(8 * 1024);

		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setAllowUserInteraction(false);
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		try {
			conn.setUseCaches(false);
		} catch (Exception ignored) {
		}

		// The same timeout limits connecting and each individual read.
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);

		return conn;
	}

	/**
	 * Posts the whole request, then buffers the whole reply in memory.
	 */
	private byte[] sendReceive(byte[] request, String method, int timeout) throws IOException {
		HttpURLConnection conn = openConnection(method, timeout);

		OutputStream out = conn.getOutputStream();
		out.write(request);
		out.flush();
		out.close();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream in = conn.getInputStream();
		int amtRead, total = 0;
		byte[] b = new byte[1024];
		while (true) {
			// The limit is checked before each read, so the total may pass 1 MiB by up to one
			// buffer: at 1048576 bytes the loop reads on, and at 1049600 it throws.
			if (total > 1024 * 1024) {
				throw new IOException("Mivitec protocol error - server response too long");
			}
			amtRead = in.read(b);
			if (amtRead < 0) break;
			baos.write(b, 0, amtRead);
			total += amtRead;
		}
		in.close();

		// Records that the connection went through an HTTP proxy as a system property.
		if (conn.usingProxy()) MivitecSystem.setSystemProperty("usingHTTPProxy", "true");
		return baos.toByteArray();
	}

	private byte[] preparePacketData(ProtocolPacket packet, boolean encrypt) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		// Frame layout is an 8-byte magic, a 4-byte big-endian length and the body. For
		// encryption, 32 fresh random bytes are prepended to the serialized packet so identical
		// packets yield different ciphertext, and the length is that of the ciphertext.
		if (encrypt) {
			if (des3 == null) throw new IOException("Writing encrypted packet requires a cipher");
			
			byte[] packetBytes = packet.toByteArray();
			secureRandom.nextBytes(randomPacking);

			byte[] toEncrypt = new byte[packetBytes.length + randomPacking.length];
			System.arraycopy(randomPacking, 0, toEncrypt, 0, randomPacking.length);
			System.arraycopy(packetBytes, 0, toEncrypt, randomPacking.length, packetBytes.length);

			byte[] encrypted = null;
			try {
				encrypted = des3.encrypt(toEncrypt);
			} catch (Exception e) {
				throw new IOException("Packet encryption failed", e);
			}
			
			// The extra 12 bytes of capacity hold the 8-byte magic and 4-byte length.
			result = new ByteArrayOutputStream(encrypted.length + 12);
			DataOutputStream dataOut = new DataOutputStream(result);
			dataOut.writeLong(MIVITEC_ENC_PACKET_MAGIC);
			dataOut.writeInt(encrypted.length);
			dataOut.write(encrypted);
			dataOut.flush();
		} else {
			DataOutputStream dataOut = new DataOutputStream(result);
			byte[] packetBytes = packet.toByteArray();
			
			dataOut.writeLong(MIVITEC_PACKET_MAGIC);
			dataOut.writeInt(packetBytes.length);
			dataOut.write(packetBytes);
			dataOut.flush();
		}
		return result.toByteArray();
	}
	
	private void readPacket(ProtocolPacket packet, InputStream inStream, boolean expectEncrypted) throws IOException {
		// The length is range-checked against the packet's maximum before anything else is read.
		// Plain bodies are parsed straight from the stream; encrypted ones are read in full,
		// decrypted, and their first 32 bytes are discarded.
		DataInputStream in = new DataInputStream(inStream);
		// The same packet object carries the request in, so it is cleared first to leave only the
		// server's values after the read.
		packet.clear();
		
		long magic = in.readLong();
		int packetLength = in.readInt();
		if (packetLength < 0) throw new IOException("Packet corrupt");
		if (packetLength > packet.maxSizeInBytes()) throw new IOException("Packet too long");
		
		if (magic == MIVITEC_PACKET_MAGIC) {
			packet.readFrom(in);
		}
		else if (magic == MIVITEC_ENC_PACKET_MAGIC) {
			if (des3 == null) throw new IOException("Reading encrypted packet requires a cipher");
			
			byte[] encrypted = new byte[packetLength];
			in.readFully(encrypted);
			byte[] decrypted = null;
			try {
				decrypted = des3.decrypt(encrypted);
			} catch (Exception e) {
				throw new IOException("Packet decryption failed", e);
			}
			in = new DataInputStream(new ByteArrayInputStream(decrypted));
			in.readFully(randomPacking);
			
			packet.readFrom(in);
		}
		else {
			throw new IOException("Unknown packet type - magic number mismatch " + Long.toHexString(magic));
		}

		// Version and error checks run before the plain-versus-encrypted check, so a server error
		// in a plain packet surfaces as its own message.
		if (!PROTOCOL_VERSION.equals(packet.getStringValue(PROTOCOL_VERSION_KEY))) {
			throw new IOException("Protocol version mismatch");
		}
		
		String errorMessage = packet.getStringValue(ERROR_MESSAGE);
		// Lease expiry clears the alias and lastLoginAttempt, so run() logs in again on its next
		// pass without waiting.
		if (CLIENT_LEASE_EXPIRED.equals(errorMessage)) {
			clientAlias = null;
			lastLoginAttempt = -1;
			throw new IOException("Connection to server lost. New Login Required");
		}
		if (CLIENT_ACCESS_DENIED.equals(errorMessage)) {
			// Access denial resets the alias and NML timestamp so the next login counts as first,
			// and forces a reload; refresh also clears lastLoginAttempt.
			clientAlias = null;
			nmlLastModified = -1;
			onBeforeLoad();
			refresh(true);
			throw new IOException("Mivitec Server denied this client access");
		}
		if (errorMessage != null) {
			throw new IOException(errorMessage);
		}
		if ((magic == MIVITEC_PACKET_MAGIC) && expectEncrypted) {
			throw new IOException("Expected encrypted packet");
		}
	}
	
	/**
	 * Request and reply share one packet: after return it holds the server's decoded reply.
	 */
	private void sendReceive(ProtocolPacket packet, String method, int timeout, boolean encryptWrite, boolean expectEncryptedRead) throws IOException {
		byte[] payload = preparePacketData(packet, encryptWrite);
		readPacket(packet, new ByteArrayInputStream(sendReceive(payload, method, timeout)), expectEncryptedRead);
	}

	private boolean newVersionRequired(String requestedVersion) {
		// Any other value, including a missing one, logs, sleeps 10 s and reloads the client,
		// returning true so callers skip the rest of the reply.
		if ("5.070".equals(requestedVersion)) return false;

		String message = "Server reports new client version required - reload in 10 seconds";
		System.out.println(message);
		this.log(message);
		try {
			Thread.sleep(10000);
		} catch (Exception e) {
		}
		systemContext.reload();
		return true;
	}

	private boolean checkForTerminate(String terminateKey) {
		// Only a background client acts, and only when the server echoes the terminate key this
		// client sent at login.
		if (!systemContext.isBackgroundClient() || terminateKey == null) return false;
		if (!terminateKey.equals(systemContext.getTerminateKey())) return false;

		String message = "Background client terminated at server request";
		System.out.println(message);
		this.log(message);
		systemContext.close();
		return true;
	}

	private synchronized void login() throws Exception {
		// Two exchanges: a plain HELLO returns the server's X.509 RSA key and a nonce, then LOGIN
		// sends the RSA-encrypted password and the triple-DES-encrypted client details. The reply
		// must be encrypted, showing the server recovered the key. Clearing the alias first leaves
		// the client logged out if any step fails.
		clientAlias = null;
		ProtocolPacket packet = new ProtocolPacket();
		packet.setValue(RootContainer.PROTOCOL_VERSION_KEY, RootContainer.PROTOCOL_VERSION);

		sendReceive(packet, HELLO, NETWORK_TIMEOUT, false, false);

		byte[] publicKeyBytes = packet.getByteArrayValue(PUBLIC_KEY);
		long nonce = packet.getLongValue(NONCE);
		long clientNonce = secureRandom.nextLong();

		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyBytes);
		PublicKey publicKey = keyFactory.generatePublic(pubKeySpec);

		packet.clear();
		Map systemProperties = MivitecSystem.getSystemProperties();
		for (Iterator it = systemProperties.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			Object value = systemProperties.get(key);
			if (value == null) continue;
			
			String valueString = value.toString();
			// Values longer than the packet's maximum data length are cut to that length rather
			// than rejected.
			if (valueString.length() > packet.getMaxDataLength()) valueString = valueString.substring(0, packet.getMaxDataLength());
			packet.setValue(key, valueString);
		}
		packet.setValue(PROTOCOL_VERSION_KEY, PROTOCOL_VERSION);
		packet.setValue(REQ_TYPE, LOGIN);
		packet.setValue(CLIENT_ID, clientID);
		packet.setValue(NONCE, nonce);
		packet.setValue(CLIENT_NONCE, clientNonce);
		packet.setValue("mivitecVersion", "5.070");
		packet.setValue(TERMINATE_KEY, systemContext.getTerminateKey());

		publicKeyEncrypter.init(Cipher.ENCRYPT_MODE, publicKey);
		byte[] encryptedPassword = publicKeyEncrypter.doFinal(password);
		byte[] encryptedClientDetails = des3.encrypt(packet.toByteArray());

		packet.clear();
		packet.setValue(PASSWORD, encryptedPassword);
		packet.setValue(CLIENT_DETAILS, encryptedClientDetails);
		packet.setValue(PROTOCOL_VERSION_KEY, PROTOCOL_VERSION);
		//on successful login, read packet is expected to return login details
		sendReceive(packet, LOGIN, NETWORK_TIMEOUT, false, true);
		// The server must echo the client nonce sent in the encrypted details, tying this reply to
		// this login.
		if (packet.getLongValue(CLIENT_NONCE) != clientNonce) {
			throw new IOException("Nonce mismatch - replay attack?");
		}
		String alias = packet.getStringValue(CLIENT_ALIAS);
		if (alias == null || alias.trim().length() == 0) {
			throw new IOException("Server returned empty client alias");
		}
		clientAlias = alias;

		if (packet.getValue("clientCount") != null) {
			MivitecSystem.systemProperties.put("clientCount", String.valueOf(packet.getIntValue("clientCount")));
		}

		// Terminate and version checks run after the alias is set; if either fires, the NML
		// timestamp and informative values are not updated.
		if (checkForTerminate(packet.getStringValue(TERMINATE_KEY))) return;
		if (newVersionRequired(packet.getStringValue("mivitecVersion"))) return;

		// A first login only records the server's NML timestamp; later logins refresh the
		// configuration only when it changed.
		boolean firstLogin = (nmlLastModified < 0);
		if (firstLogin) {
			nmlLastModified = packet.getLongValue(NML_LAST_MODIFIED);
		} else {
			if (packet.getLongValue(NML_LAST_MODIFIED) == nmlLastModified) {
				//NML configuration has not changed on server since last login/poll
			} else {
				//NML configuration has changed on server since last poll/login
				nmlLastModified = packet.getLongValue(NML_LAST_MODIFIED);
				refresh(false);
			}
		}

		//These details are informative-only
		try {
			long bytesUp = packet.getLongValue("bytesUploaded");
			long bytesDown = packet.getLongValue("bytesDownloaded");
			MivitecSystem.systemProperties.put("bytesUploaded", String.valueOf(bytesUp));
			MivitecSystem.systemProperties.put("bytesDownloaded", String.valueOf(bytesDown));
		} catch (Exception ex) {
		}
		String clientIPAddress = (String)packet.getValue("ipAddress");
		if (clientIPAddress != null) MivitecSystem.systemProperties.put("ipAddress", clientIPAddress);
		String serverID = (String)packet.getValue("serverID");
		if (serverID != null) MivitecSystem.systemProperties.put("serverID", serverID);
		//end of informative details
		
		System.out.println("Logged into server as " + clientAlias + " IP Address " + clientIPAddress + " to " + serverID);
		
		MainDisplay md = systemContext.getMainDisplay();
		if (md != null) md.repaint();

		// Wakes any thread waiting on this instance, such as the one-second wait in run().
		notifyAll();
	}

	private synchronized void pollServer() throws Exception {
		// Polls over an encrypted exchange both ways; the reply must echo the client nonce, and a
		// changed NML timestamp triggers refresh(false).
		long clientNonce = secureRandom.nextLong();
		ProtocolPacket packet = new ProtocolPacket();
		packet.setValue(PROTOCOL_VERSION_KEY, PROTOCOL_VERSION);
		packet.setValue(REQ_TYPE, POLL);
		packet.setValue("mivitecVersion", "5.070");
		packet.setValue(CLIENT_NONCE, clientNonce);
		packet.setValue(CLIENT_ALIAS, clientAlias);
		packet.setValue(CLIENT_ID, clientID);

		//on successful poll read, packet is expected to return poll details
		sendReceive(packet, POLL, NETWORK_TIMEOUT, true, true);
		if (packet.getLongValue(CLIENT_NONCE) != clientNonce) throw new IOException("Nonce mismatch - replay attack?");

		if (checkForTerminate(packet.getStringValue(TERMINATE_KEY))) return;
		if (newVersionRequired(packet.getStringValue("mivitecVersion"))) return;

		if (packet.getLongValue(NML_LAST_MODIFIED) == nmlLastModified) {
			//NML configuration has not changed on server since last login/poll
		} else {
			//NML configuration has changed on server since last poll/login
			nmlLastModified = packet.getLongValue(NML_LAST_MODIFIED);
			refresh(false);
		}

		if (packet.getValue("clientCount") != null) {
			MivitecSystem.systemProperties.put("clientCount", String.valueOf(packet.getIntValue("clientCount")));
		}

		//These details are informative-only
		try {
			long bytesUp = packet.getLongValue("bytesUploaded");
			long bytesDown = packet.getLongValue("bytesDownloaded");
			MivitecSystem.systemProperties.put("bytesUploaded", String.valueOf(bytesUp));
			MivitecSystem.systemProperties.put("bytesDownloaded", String.valueOf(bytesDown));
		} catch (Exception ex) {
		}
		//end of informative details
	}

	private synchronized void logout() throws Exception {
		// notifyAll comes first, so waiters on this instance are woken even when no one is logged
		// in.
		notifyAll();
		if (clientAlias == null) return;

		ProtocolPacket packet = new ProtocolPacket();
		packet.setValue(REQ_TYPE, LOGOUT);
		packet.setValue(PROTOCOL_VERSION_KEY, PROTOCOL_VERSION);
		packet.setValue(CLIENT_ID, clientID);
		packet.setValue(CLIENT_ALIAS, clientAlias);
		// Login state is cleared before sending, so the client counts as logged out even if the
		// LOGOUT exchange fails.
		clientAlias = null;
		nmlLastModified = -1;

		sendReceive(packet, LOGOUT, NETWORK_TIMEOUT, true, true);
	}

	class WindowCloser implements Runnable {
		/**
		 * Repeats dispose every second until the window is no longer displayable; exceptions from
		 * dispose are swallowed and simply retried.
		 */
		Window target;

		@Override
		public void run() {
			while (true) {
				try {
					target.dispose();
					if (!target.isDisplayable()) return;
				} catch (Exception ex) {
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
		}
	}

	private void closeRegisteredWindows() {
		//closes any windows whose owning container has been disposed

		synchronized (registeredWindows) {
			// Entries are removed through the iterator while holding the map lock; the dispose
			// itself happens on its own thread so this loop does not wait on it.
			for (Iterator it = registeredWindows.keySet().iterator(); it.hasNext();) {
				Window window = (Window) it.next();
				Container container = (Container) registeredWindows.get(window);
				if (container.isDisposed()) {
					it.remove();
					WindowCloser wc = new WindowCloser();
					wc.target = window;
					//the window is disposed on a separate thread, retrying until it is no longer displayable
					new Thread(getThreadGroup(), wc, "Window Closer").start();
				}
			}
		}
	}

	@Override
	public void run() {
		// Each pass does at most one login or poll, then housekeeping and window closing, then
		// waits up to 1 s; ThreadDeath from any step is ignored so the loop continues until
		// disposal.
		log("Root Container NML: " + getLocation());
		while (!isDisposed()) {
			long now = System.currentTimeMillis();
			if (clientAlias == null) {
				//we are not logged-in so try :-)
				if (now - lastLoginAttempt > LOGIN_RETRY_DELAY) {
					try {
						lastLoginAttempt = now;
						log("Connecting to Mivitec Server for login: " + codebaseURI);
						login();
						lastContact = now;
						log("Login OK. Mivitec Client Alias: " + clientAlias);
						loginCount++;
					} catch (ThreadDeath td) {
						//ignore
					} catch (Throwable e) {
						// lastLoginAttempt was already set to now, so a failed attempt is retried
						// only after LOGIN_RETRY_DELAY.
						clientAlias = null;
						log("Error during client login - retry in " + (LOGIN_RETRY_DELAY / 1000) + " seconds", e);
					}
				}
			} else {
				//we are logged-in to the server
				if (now - lastContact > CONTACT_LIMIT) {
					try {
						log("Connecting to Mivitec Server (poll only): " + codebaseURI);
						pollServer();
						lastContact = now;
						log("Poll for " + clientAlias + " OK");
					} catch (ThreadDeath td) {
						//ignore
					} catch (Throwable e) {
						log("Poll error for " + clientAlias + " will relogin...", e);
						// The last login attempt is no newer than the last contact, so the retry
						// delay has already passed and the next pass logs in again.
						clientAlias = null;
					}
				}
			}
			try {
				// Reset on every pass so URL connections default to no user interaction.
				URLConnection.setDefaultAllowUserInteraction(false);
			} catch (Throwable ignored) {
			}
			try {
				housekeeping();
			} catch (ThreadDeath td) {
			} catch (Throwable e) {
				log("Error during housekeeping", e);
			}
			try {
				closeRegisteredWindows();
			} catch (ThreadDeath td) {
			} catch (Throwable e) {
				log("Error closing registered windows", e);
			}
			try {
				synchronized (this) {
					// isDisposed is checked under the monitor so the loop does not start a wait
					// after disposal.
					if (!isDisposed()) wait(1000);
				}
			} catch (Throwable ignored) {
			}
		}
	}

	@Override
	void dispose() {
		// The parent disposal runs first; logout failures are ignored, and its notifyAll wakes
		// run(), which then sees the disposal and exits.
		super.dispose();
		try {
			logout();
		} catch (Throwable ignored) {
		}
	}

	public static String hashPassword(String clientID, byte[] password) {
		synchronized (md5) {
			// The reset clears any state left from an earlier use of the shared digest.
			md5.reset();
			try {
				md5.update(clientID.getBytes("UTF-8"));
				md5.update(password);
			} catch (Exception ignored) {
			}
			return Base64.toBase64(md5.digest());
		}
	}

	@Override
	boolean handleIncomingConnection(ServiceContainer serviceContainer, InetAddress remoteIP, HTTPRequest request, HTTPResponse response) throws IOException {
		// The root container never serves incoming requests itself.
		return false; //the root container does not serve incoming requests itself
	}

	class PlainHTTPRequestHeaders extends HTTPRequestHeaders {
		@Override
		public InputStream getContentStream(InputStream rawInput) throws IOException {
			// Headers are read only once, when not yet parsed; the raw stream itself is returned,
			// so the body is read directly from it.
			if (mainLine == null) {
				readHeaders(rawInput);
			}
			return rawInput;
		}
	}

	class PlainHTTPRequest extends HTTPRequest {
		public PlainHTTPRequest(InputStream rawIn) throws IOException {
			// Parses the HTTP request that follows the listen reply packet on the same input
			// stream.
			super(new PlainHTTPRequestHeaders(), rawIn);
		}
	}

	class PlainHTTPResponseHeaders extends HTTPResponseHeaders {
		@Override
		public OutputStream sendChunkedContent(OutputStream rawOut) throws IOException {
			// Marks the response as chunked and drops Content-Length, writes the headers, then
			// returns the raw stream unchanged for the body.
			addHeader("Transfer-Encoding", "Chunked");
			deleteHeader("Content-Length");
			print(rawOut);
			return rawOut;
		}
	}

	class PlainHTTPResponse extends HTTPResponse {
		PlainHTTPResponse(OutputStream rawOut) {
			super(new PlainHTTPResponseHeaders(), rawOut);
		}

		@Override
		protected OutputStream openIndeterminateLengthOutputStream() throws IOException {
			// Content of indeterminate length is refused with an IOException.
			throw new IOException("Cannot send indeterminate length content via HTTP 1.0");
		}
	}

	@Override
	void acceptConnection(ServiceContainer serviceContainer, int timeout) throws IOException {
		//establish a connection with the server's connection pool thread for this client - providing an incoming request is made
		InputStream in = null;
		OutputStream out = null;
		boolean failed = true;
		// The timeout is clamped to 1000..120000 ms: 500 becomes 1000 and 300000 becomes 120000.
		timeout = Math.min(timeout, MAX_LISTEN_TIME);
		timeout = Math.max(1000, timeout);
		try {
			synchronized (this) {
				// When not logged in, clearing lastLoginAttempt makes run() log in on its next
				// pass without the retry delay.
				if (clientAlias == null) {
					lastLoginAttempt = -1;
					throw new IOException("Not connected to Mivitec Server");
				}
			}

			// Strips the root's relative path: with root /abc, a service at /abc/svc gives /svc.
			String relativePath = serviceContainer.getRelativePath().substring(this.getRelativePath().length());
			rootAcceptingConnections = (relativePath.length() == 0 || relativePath.equals("/"));
			// A default service also counts for the root when its path has no further segment:
			// /svc qualifies, /svc/sub does not.
			rootAcceptingConnections |= (serviceContainer.isDefaultService() && relativePath.indexOf("/", 1) < 0);

			// The LISTEN reply arrives only when the server has a request for this path or the
			// timeout ends.
			HttpURLConnection conn = openConnection(LISTEN, timeout);
			long clientNonce = secureRandom.nextLong();
			ProtocolPacket packet = new ProtocolPacket();
			packet.setValue(REQ_TYPE, LISTEN);
			packet.setValue(PROTOCOL_VERSION_KEY, PROTOCOL_VERSION);
			packet.setValue(CLIENT_NONCE, clientNonce);
			packet.setValue(ACCEPT_PATH, relativePath);
			packet.setValue(ACCEPT_TIMEOUT, timeout);
			packet.setValue(IS_DEFAULT, serviceContainer.isDefaultService());

			//Write the packet
			out = conn.getOutputStream();
			out.write(preparePacketData(packet, true));
			out.flush();
			out.close();
			out = null;

			//read the packet in response - which may not happen for a theoretically indefinite amount of time
			try {
				in = conn.getInputStream();
			} catch (SocketTimeoutException ste) {
				//no request arrived before the timeout - not an error
				failed = false;
				rootAcceptingConnections = false;
				return;
			}
			// The reply packet is read first; the rest of the same stream is the relayed HTTP
			// request.
			readPacket(packet, in, true);
			if (packet.getLongValue(CLIENT_NONCE) != clientNonce) throw new IOException("Nonce mismatch - replay attack?");

			long requestID = packet.getLongValue(REQUEST_ID);
			if (requestID == -1) {
				//server did not return a request for this container in the time allotted
				failed = false;
				rootAcceptingConnections = false; //we are no longer in an 'accept' state
				return;
			}
			//got one!

			InetAddress remoteIP = InetAddress.getByAddress(packet.getByteArrayValue("ipAddress"));
			PlainHTTPRequest request = new PlainHTTPRequest(in);

			long responseClientNonce = secureRandom.nextLong();
			// The connection timeout is 5 s longer than the response time the server is told to
			// allow.
			HttpURLConnection responseConn = openConnection(RESPONSE, MAX_RESPONSE_TIME + 5000, true);
			// The packet still holds the listen reply's values; the response fields are set over
			// them.
			packet.setValue(REQ_TYPE, RESPONSE);
			packet.setValue(PROTOCOL_VERSION_KEY, PROTOCOL_VERSION);
			packet.setValue(CLIENT_NONCE, responseClientNonce);
			packet.setValue(RESPONSE_TIMEOUT, MAX_RESPONSE_TIME);
			packet.setValue(REQUEST_ID, requestID);

			//Write the packet
			out = responseConn.getOutputStream();
			// The encrypted header packet goes out first, then the HTTP response body.
			out.write(preparePacketData(packet, true));
			out.flush();

			// The response body written by the handler passes through an XOROutputStream
			// constructed with the byte 10.
			XOROutputStream xor = new XOROutputStream(out, (byte) 10);
			HTTPResponse response = new PlainHTTPResponse(xor);
			serviceContainer.handleIncomingConnection(remoteIP, request, response); //call down to the service container

			// If the handler never opened the output, not-found headers are sent so the server
			// still gets a complete response.
			if (!response.outputOpened()) {
				response.getHeaders().configureAsNotFound();
				response.sendResponseHeaders();
			}
			// The request side is closed and the response flushed and closed before waiting for
			// the server's receipt.
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;

			//wait on the server's receipt of the response
			in = responseConn.getInputStream();
			readPacket(packet, in, true);
			in.close();
			// A receipt nonce mismatch also clears the alias, forcing a fresh login on run()'s
			// next pass.
			if (packet.getLongValue(CLIENT_NONCE) != responseClientNonce) {
				clientAlias = null;
				throw new IOException("Nonce mismatch - replay attack?");
			}

			failed = false;
			rootAcceptingConnections = false;
		} finally {
			if (failed) {
				// Either stream may still be null here; any exception from closing is ignored, and
				// the one-second sleep paces the caller's next attempt.
				rootAcceptingConnections = false;
				//try to free the socket...
				try {
					in.close();
				} catch (Exception ignored) {
				}
				try {
					out.close();
				} catch (Exception ignored) {
				}
				//wait a second before the caller retries
				try {
					Thread.sleep(1000);
				} catch (Exception ignored) {
				}

			}
		}
	}
}
