// Stand-in for the host platform's SecurityProvider: the authentication provider credentials belong to.
package com.qualara.metamodels.modelmanagement;

import com.qualara.metamodels.core.ModelElement;

public class SecurityProvider extends ModelElement {
	public String getProvider() {
		return get("provider");
	}

	public void setProvider(String provider) {
		set("provider", provider);
	}
}
