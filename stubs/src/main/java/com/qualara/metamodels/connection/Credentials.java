// Stand-in for the host platform's Credentials: a user name and its encoded password, with the security provider and domain it is for.
package com.qualara.metamodels.connection;

import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.modelmanagement.SecurityProvider;

public class Credentials extends ModelElement {
	public String getUsername() {
		return get("username");
	}

	public void setUsername(String username) {
		set("username", username);
	}

	public String getPassword() {
		return get("password");
	}

	public void setPassword(String password) {
		set("password", password);
	}

	public SecurityProvider getProvider() {
		return get("provider");
	}

	public void setProvider(SecurityProvider provider) {
		set("provider", provider);
	}

	public String getDomain() {
		return get("domain");
	}

	public void setDomain(String domain) {
		set("domain", domain);
	}
}
