// Stand-in for the host platform's ProcessRouter: picks the member server of a cluster that a work runs on,
// at random in proportion to the members' weights (no weight counts as 1).
package com.qualara.process.internal.execution.routing;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.modelmanagement.SPSSServer;
import com.qualara.metamodels.modelmanagement.ServerCluster;
import com.qualara.process.internal.PRMSMetaManagerFactory;
import com.qualara.security.core.Subject;

import java.util.concurrent.ThreadLocalRandom;

public class ProcessRouter {
	/** The id of the chosen member server, or null when the cluster has none. */
	public String getServerIdentifier(String clusterId, String serverType, Subject subject) throws Exception {
		ModeledObjectManager manager = PRMSMetaManagerFactory.getMetaManager(subject).getModeledObjectManager();
		ServerCluster cluster = (ServerCluster) manager.findObject(Identifier.getIdentifier(clusterId));
		double total = 0;
		for (SPSSServer server : cluster.getServerCollection())
			total += weight(server);
		double pick = ThreadLocalRandom.current().nextDouble() * total;
		for (SPSSServer server : cluster.getServerCollection()) {
			pick -= weight(server);
			if (pick < 0)
				return server.getID().toString();
		}
		return null;
	}

	private static double weight(SPSSServer server) {
		return server.getWeight() == null ? 1 : server.getWeight();
	}
}
