// Stand-in for the host platform's PRMSMetaManagerFactory: sessions on the repository the host hands it.
package com.qualara.process.internal;

import com.qualara.cmor.MetaManager;
import com.qualara.security.core.Subject;

public class PRMSMetaManagerFactory {
	private static MetaManager repository;

	/** The host sets the repository the process server works on. */
	public static void setRepository(MetaManager repositorySession) {
		repository = repositorySession;
	}

	public static MetaManager getMetaManager() {
		return new MetaManager(null, repository);
	}

	public static MetaManager getMetaManager(Subject subject) {
		return new MetaManager(subject, repository);
	}
}
