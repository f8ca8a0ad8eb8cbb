// Stand-in for the host platform's ServerClusterHelper: only what the Back end calls.
package com.qualara.repository.adapter.extensions;

import com.qualara.cmor.MetaException;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.modelmanagement.ServerCluster;
import java.util.ArrayList;
import java.util.Collection;

public class ServerClusterHelper {
	// The clusters of servers of that type (e.g. "ModelManagement.SPSSServer"), in the order made.
	public static Collection<ServerClusterInfo> getServerClusters(ModeledObjectManager manager, String serverType) throws MetaException {
		Collection<ServerClusterInfo> clusters = new ArrayList<>();
		for (ServerCluster cluster : manager.findObjectsByType(ServerCluster.class))
			if (serverType.equals(cluster.getServerType()))
				clusters.add(new ServerClusterInfo(cluster.getName(), cluster.getID().toString()));
		return clusters;
	}
}
