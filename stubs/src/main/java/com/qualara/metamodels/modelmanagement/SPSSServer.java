// Stand-in for the host platform's SPSSServer: a remote server on a machine.
package com.qualara.metamodels.modelmanagement;

import com.qualara.cmor.MetaException;
import com.qualara.metamodels.softwaredeployment.DeployedComponent;

public class SPSSServer extends DeployedComponent {
	public String getPort() throws MetaException {
		return get("port");
	}

	public void setPort(String port) {
		set("port", port);
	}

	public Boolean getSsl() throws MetaException {
		return get("ssl");
	}

	public void setSsl(boolean ssl) {
		set("ssl", ssl);
	}

	public Double getWeight() {
		return get("weight");
	}

	public void setWeight(Double weight) {
		set("weight", weight);
	}
}
