// Stand-in for the host platform's Machine: a host and the components deployed on it.
package com.qualara.metamodels.softwaredeployment;

import com.qualara.metamodels.core.ModelElement;

import java.util.Set;

public class Machine extends ModelElement {
	public String getHostName() {
		return get("hostName");
	}

	public void setHostName(String hostName) {
		set("hostName", hostName);
	}

	public String getIpAddress() {
		return get("ipAddress");
	}

	public void setIpAddress(String ipAddress) {
		set("ipAddress", ipAddress);
	}

	public Set<DeployedComponent> getDeployedComponentCollection() {
		return many("deployedComponent");
	}

	public void addDeployedComponent(DeployedComponent component) {
		component.setMachine(this);
	}
}
