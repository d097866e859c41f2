/*
 * Picks an IPv4 address of this host by scanning the network interfaces, either the loopback ones
 * or the non-loopback ones. Interfaces that are down, virtual, or whose name contains an excluded
 * substring are skipped. The two no-argument methods try one kind first and then the other, and
 * the parameterized method falls back to the JVM's local host address.
 */
package org.mivitec.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class MyIPAddress {

    /**
     * Matched case-sensitively as substrings of NetworkInterface.getName().
     */
    private static final String[] defaultNetworkAdapterExclude = new String[] { "Virtual" };

    public static InetAddress getLocalhost() throws UnknownHostException {
	// Loopback first, then non-loopback; getAddress() below tries them in the reverse order.
	InetAddress addr = getAddress(defaultNetworkAdapterExclude, true);
	if (addr != null) {
	    return addr;
	}
	return getAddress(defaultNetworkAdapterExclude, false);
    }

    // -Dmivitec.loopback=true points getAddress() at this machine's loopback instead of the LAN address
    public static InetAddress getAddress() throws UnknownHostException {
	if (Boolean.getBoolean("mivitec.loopback")) {
	    return getLocalhost();
	}
	InetAddress addr = getAddress(defaultNetworkAdapterExclude, false);
	if (addr != null) {
	    return addr;
	}
	return getAddress(defaultNetworkAdapterExclude, true);
    }

    public static InetAddress getAddress(String[] networkAdapterExclude, boolean localhost) throws UnknownHostException {
	try {
	    InetAddress result = null;
	    final InetAddress localhostAddress = InetAddress.getLocalHost();
	    Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
	    while (networkInterfaces.hasMoreElements()) {
		NetworkInterface ni = (NetworkInterface) networkInterfaces.nextElement();
		// The localhost flag keeps only one side: true keeps only loopback interfaces, false only
		// non-loopback ones.
		if ((localhost && !ni.isLoopback()) || (!localhost && ni.isLoopback()) || !ni.isUp() || ni.isVirtual()) {
		    continue;
		}
		if (networkAdapterExclude != null) {
		    String s = ni.getName();
		    boolean ok = true;
		    for (int i = 0; i < networkAdapterExclude.length; i++) {
			if (s.indexOf(networkAdapterExclude[i]) >= 0) {
			    ok = false;
			    break;
			}
		    }
		    if (!ok) {
			continue;
		    }
		}
		try {
		    Enumeration addressEnumeration = ni.getInetAddresses();
		    while (addressEnumeration.hasMoreElements()) {
			InetAddress address = (InetAddress) addressEnumeration.nextElement();
			if (!(address instanceof Inet4Address)) {
			    continue;
			}
			// An address equal to the JVM's local host wins at once; otherwise result holds the
			// last IPv4 address seen, so interface order decides.
			if (address.equals(localhostAddress)) {
			    return localhostAddress;
			}
			result = address;
		    }
		} catch (Exception e) {
		    // ignore
		}
	    }
	    if (result != null) {
		return result;
	    }
	} catch (Exception e) {
	    // ignore
	}
	// Reached when no IPv4 candidate was found or the scan threw; this call may itself throw
	// UnknownHostException.
	return InetAddress.getLocalHost();
    }
}
