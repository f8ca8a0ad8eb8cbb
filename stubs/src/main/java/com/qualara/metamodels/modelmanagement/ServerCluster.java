// Stand-in for the host platform's ServerCluster: a cluster of remote servers.
package com.qualara.metamodels.modelmanagement;

import com.qualara.metamodels.core.ModelElement;

import java.util.Set;

public class ServerCluster extends ModelElement {
	/** The type of the servers it groups, e.g. "ModelManagement.SPSSServer". */
	public String getServerType() {
		return get("serverType");
	}

	public void setServerType(String serverType) {
		set("serverType", serverType);
	}

	/** The member servers. */
	public Set<SPSSServer> getServerCollection() {
		return many("server");
	}
}
