// Stand-in for the host platform's SPSSB: a local batch server: the path of its program.
package com.qualara.metamodels.modelmanagement;

import com.qualara.cmor.MetaException;
import com.qualara.metamodels.softwaredeployment.DeployedComponent;

public class SPSSB extends DeployedComponent {
	public String getPathname() throws MetaException {
		return get("pathname");
	}

	public void setPathname(String pathname) {
		set("pathname", pathname);
	}
}
