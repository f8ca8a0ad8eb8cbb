// Stand-in for the host platform's UsesServer: a work's use of a remote server or cluster, with the credential to log in.
package com.qualara.metamodels.modelmanagement;

import com.qualara.metamodels.connection.Credentials;
import com.qualara.metamodels.core.Dependency;

public class UsesServer extends Dependency {
	public Credentials getCredential() {
		return get("credential");
	}

	public void setCredential(Credentials credential) {
		set("credential", credential);
	}
}
