// Stand-in for the host platform's DeployedComponent: a component deployed on a machine, part of software systems.
package com.qualara.metamodels.softwaredeployment;

import com.qualara.metamodels.core.ModelElement;

import java.util.Set;

public class DeployedComponent extends ModelElement {
	public Machine getMachine() {
		return get("machine");
	}

	/** Moves the component among the machine's deployed components. */
	public void setMachine(Machine machine) {
		if (getMachine() != null)
			getMachine().getDeployedComponentCollection().remove(this);
		set("machine", machine);
		if (machine != null)
			machine.getDeployedComponentCollection().add(this);
	}

	public Set<DeployedSoftwareSystem> getDeployedSoftwareSystemCollection() {
		return many("deployedSoftwareSystem");
	}
}
