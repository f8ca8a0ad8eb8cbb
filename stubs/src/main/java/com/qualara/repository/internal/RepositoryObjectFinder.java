// Stand-in for the host platform's RepositoryObjectFinder: only what the Back end calls.
package com.qualara.repository.internal;

import com.qualara.cmor.MetaException;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.softwaredeployment.DeployedComponent;
import com.qualara.metamodels.softwaredeployment.DeployedSoftwareSystem;

public class RepositoryObjectFinder {
	public static final String SPSS_SOFTWARE_SYSTEM = "SPSS";

	/** The software system the Statistics servers belong to, made on first use. */
	public static DeployedSoftwareSystem getSpssSoftwareSystem(ModeledObjectManager manager) throws MetaException {
		for (DeployedSoftwareSystem system : manager.findObjectsByType(DeployedSoftwareSystem.class))
			if (SPSS_SOFTWARE_SYSTEM.equals(system.getName()))
				return system;
		DeployedSoftwareSystem system = manager.createObject(DeployedSoftwareSystem.class);
		system.setName(SPSS_SOFTWARE_SYSTEM);
		return system;
	}

	/** Makes the component part of the software system (once). */
	public static void ensureDeployedSoftwareSystem(ModeledObjectManager manager, DeployedSoftwareSystem system,
			DeployedComponent component) throws MetaException {
		component.getDeployedSoftwareSystemCollection().add(system);
	}
}
