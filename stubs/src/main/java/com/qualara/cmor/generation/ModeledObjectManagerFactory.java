// Stand-in for the host platform's ModeledObjectManagerFactory: only what the Back end calls.
package com.qualara.cmor.generation;

import com.qualara.cmor.MetaManager;

public class ModeledObjectManagerFactory {
	/** The one manager of the session's modeled objects. */
	public static ModeledObjectManager createModeledObjectManager(MetaManager metaManager) {
		return metaManager.getModeledObjectManager();
	}
}
