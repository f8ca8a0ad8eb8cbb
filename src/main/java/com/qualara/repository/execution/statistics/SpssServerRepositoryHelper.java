package com.qualara.repository.execution.statistics;

import com.qualara.cmor.MetaException;
import com.qualara.cmor.generation.CommonModeledObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.modelmanagement.SPSSServer;
import com.qualara.process.internal.execution.routing.ProcessRouter;
import com.qualara.process.internal.execution.routing.ProcessRouterLocator;
import com.qualara.repository.adapter.extensions.ServerClusterHelper;
import com.qualara.repository.adapter.extensions.ServerClusterInfo;
import com.qualara.repository.execution.ServerLookupInterface;
import com.qualara.security.core.Subject;
import com.qualara.work.WorkHelper;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

/**
 * This class provides repository oriented methods for SPSS servers
 */
public class SpssServerRepositoryHelper implements ServerLookupInterface {
	
	public static final String SPSSSERVER_TYPENAME = "Statistics";
	/**
	 * This mime type is also the only one getClassforServerType maps to SPSSServer.
	 */
	public static final String SPSS_SERVER_MIME_TYPE = "ModelManagement.SPSSServer";

	public String findSpssServerByName(ModeledObjectManager modeledObjectManager, String serverName, Subject subject) throws Exception {
		return findServerByName(modeledObjectManager, serverName, subject, SPSS_SERVER_MIME_TYPE);
	}


	private static String getLocalizedMessage(String key, Object[] parms ){
		
		  // Messages use the JVM default locale, not the caller's.
		  return WorkHelper.getLocalizedMessage(Locale.getDefault(), key, parms);
	}
	
	public String findAvailableServersName(ModeledObjectManager modeledObjectManager, Subject subject, String mimeType) throws Exception {
		
		
		// If it doesn't find a cluster or a remote server it throws an Exception
		try{
	        // Clusters take precedence: the first cluster's name is returned even when remote
	        // servers exist.
	        Collection<ServerClusterInfo> clusters = ServerClusterHelper.getServerClusters(modeledObjectManager,mimeType);
	        
	        // find the first cluster
	        if(clusters!=null && clusters.size()>0 && clusters.iterator().hasNext()){
	        	    
	                ServerClusterInfo clusterInfo = clusters.iterator().next();
	                return clusterInfo.getName();
	            }
	           
	            // find first remoteserver
                   
                    Collection remoteservers = modeledObjectManager.findObjectsByType(getClassforServerType(mimeType));
                    Iterator serverIterator = remoteservers.iterator();
                    if (serverIterator.hasNext())
                    {
                        SPSSServer spssServer = (SPSSServer)serverIterator.next();
                        return spssServer.getName();
                        
                    }
                    else
                    {
                    	 // With neither clusters nor servers, an Exception is thrown. A null
                    	 // detail fills the second message argument.
                    	 String message = getLocalizedMessage("$$repository/no_configured_remote_servers", new Object[] { mimeType, null });
                         throw new Exception(message);   	
                    }
		}
		catch (MetaException e) {
			// Only MetaException is wrapped. Other exceptions propagate unchanged.
			String message = getLocalizedMessage("$$repository/no_configured_remote_servers", new Object[] { mimeType, e.getLocalizedMessage() });
			throw new Exception(message, e);   
	    }
		
}

	public String findServerByName(ModeledObjectManager modeledObjectManager, String serverName, Subject subject, String mimeType) throws Exception {
		// get list of clusters
		try {
			// Check to see if it's part of an existing cluster. If it is we'll resolve the final server identifier
			
			Collection<ServerClusterInfo> clusters = ServerClusterHelper.getServerClusters(modeledObjectManager,mimeType);
            for (Iterator<ServerClusterInfo> clusterIt = clusters.iterator(); clusterIt.hasNext();)
            {
                ServerClusterInfo clusterInfo = clusterIt.next();
            	// Cluster names are checked before server names, so a cluster wins when a server
            	// shares its name.
            	if (serverName.equals(clusterInfo.getName()))
				{
					// found a match by cluster name; have ProcessRouter resolve the final
					// server to dispatch the work to.
					String clusterID = clusterInfo.getIdentifier();
					ProcessRouter processRouter = ProcessRouterLocator.getProcessRouter();
					// For a cluster, the identifier chosen by the ProcessRouter is returned, not
					// the cluster name.
					// return the found identifier
					return processRouter.getServerIdentifier(clusterID, mimeType, subject);
				}
                    
			}
			
			// No cluster, so now check for a remote server
			
			Collection remoteservers = modeledObjectManager.findObjectsByType(getClassforServerType(mimeType));
			Iterator serverIterator = remoteservers.iterator();
			while (serverIterator.hasNext())
			{
				SPSSServer spssServer = (SPSSServer)serverIterator.next();
				if (serverName.equals(spssServer.getName()))
				{
					// found a matching server
					// For a remote server, its meta object ID string is returned, not its name.
					return ((CommonModeledObject)spssServer).getMetaObject().getID().toString();
				}
			}

		} catch (MetaException e) {
			String message = getLocalizedMessage("$$repository/no_configured_remote_servers", new Object[] { mimeType, e.getLocalizedMessage() });
			throw new Exception(message, e);
		}

		// null means no cluster or server has this name.
		return null;
	}
	
	private Class getClassforServerType(String mimeType){
	 
		if (SPSS_SERVER_MIME_TYPE.equals(mimeType))
		{
			return SPSSServer.class;
		}		
		// Any other mime type yields null.
		return null;
		
	}
	
}
