package org.mivitec.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.mivitec.server.ClientRegistry.ClientInfo;

public class RelayClientRegistryTest
{
	static final long LEASE = 60000;

	@Test
	void fullRegistryRefusesAndReleasedAliasReturnsToItsClient()
	{
		ClientRegistry registry = new ClientRegistry("relay", 2);
		ClientInfo a = registry.allocateClientInfo("id-a", "pw1", new HashMap(), LEASE);
		ClientInfo a2 = registry.allocateClientInfo("id-a", "pw2", new HashMap(), LEASE); // a second process on that machine
		assertNotEquals(a.getAlias(), a2.getAlias());
		assertNull(registry.allocateClientInfo("id-b", "pw", new HashMap(), LEASE)); // "Too many concurrent clients"

		a.release();
		ClientInfo b = registry.allocateClientInfo("id-b", "pw", new HashMap(), LEASE);
		assertNotNull(b);
		assertNotEquals(a.getAlias(), b.getAlias()); // a released alias stays with its client
		b.release();
		ClientInfo again = registry.allocateClientInfo("id-a", "pw3", new HashMap(), LEASE);
		assertEquals(a.getAlias(), again.getAlias());
		assertSame(again, registry.getClientInfoByAlias(a.getAlias()));
	}

	@Test
	void emptyTerminateKeyMatchesNoClient()
	{
		ClientRegistry registry = new ClientRegistry("relay", 10);
		HashMap props = new HashMap();
		props.put("terminateKey", "");
		registry.allocateClientInfo("id-a", "pw", props, LEASE);
		assertNull(registry.getClientInfoByTerminateKey(""));
		assertNull(registry.getClientInfoByTerminateKey(null));
	}
}
