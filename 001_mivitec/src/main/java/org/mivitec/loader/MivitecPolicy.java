/*
 * Grants AllPermission to code with no code source, to the JDK's own code source and to this
 * package's code source. Every other code source is passed to the policy that was active when this
 * one was constructed.
 */
package org.mivitec.loader;

import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;

/**
 * Security checker for the Client
 *
 */
public class MivitecPolicy extends Policy {
	private static CodeSource mivitecSource;
	private static CodeSource systemSource;
	private static Policy systemPolicy;
	
	MivitecPolicy() {
		// The fields are static, so constructing another instance replaces them. systemPolicy is
		// captured before setPolicy installs this one, so delegation reaches the earlier policy.
		mivitecSource = MivitecPolicy.class.getProtectionDomain().getCodeSource();
		systemSource = Policy.class.getProtectionDomain().getCodeSource();
		systemPolicy = Policy.getPolicy();
	}
	
	/**
	 * There is nothing to reload, since the answers come from code sources captured at
	 * construction.
	 */
	public void refresh() { }

	public PermissionCollection getPermissions(CodeSource codesource) {
		if (codesource == null || codesource.equals(systemSource) || codesource.equals(mivitecSource)) {
            Permissions permissions = new Permissions();
            permissions.add(new AllPermission());
            return permissions;
       }
       return systemPolicy.getPermissions(codesource);
	}
}
