// Stand-in for the host platform's RootHelper: only what the Back end calls.
// The fixed ids of the repository's root namespaces (the host creates them with these ids).
package com.qualara.repository.adapter;

import com.qualara.cmor.Identifier;

public class RootHelper {
	public static final Identifier CREDENTIAL_DOMAINS_IDENTIFIER = Identifier.getIdentifier("000000000000000000000000000000000001");
	public static final Identifier SERVERS_NAMESPACE_IDENTIFIER = Identifier.getIdentifier("000000000000000000000000000000000002");
	public static final Identifier SERVER_CLUSTERS_NAMESPACE_IDENTIFIER = Identifier.getIdentifier("000000000000000000000000000000000003");
}
