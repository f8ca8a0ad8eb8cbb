// Stand-in for the host platform's DeployedSoftwareSystem: a software system.
package com.qualara.metamodels.softwaredeployment;

import com.qualara.metamodels.core.ModelElement;

public class DeployedSoftwareSystem extends ModelElement {
}
