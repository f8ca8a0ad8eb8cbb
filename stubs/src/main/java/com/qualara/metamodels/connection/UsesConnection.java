// Stand-in for the host platform's UsesConnection: a work's connection to a server, made with credentials.
package com.qualara.metamodels.connection;

import com.qualara.metamodels.core.Dependency;

public class UsesConnection extends Dependency {
	public Credentials getCredentials() {
		return get("credentials");
	}

	public void setCredentials(Credentials credentials) {
		set("credentials", credentials);
	}
}
