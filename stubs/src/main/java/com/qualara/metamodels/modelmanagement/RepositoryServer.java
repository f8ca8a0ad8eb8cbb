// Stand-in for the host platform's RepositoryServer: a repository server on a machine.
package com.qualara.metamodels.modelmanagement;

import com.qualara.metamodels.softwaredeployment.DeployedComponent;

public class RepositoryServer extends DeployedComponent {
	public String getPort() {
		return get("port");
	}

	public void setPort(String port) {
		set("port", port);
	}

	public Boolean getSsl() {
		return get("ssl");
	}

	public void setSsl(boolean ssl) {
		set("ssl", ssl);
	}
}
