// Stand-in for the host platform's ServerLookupInterface: only what the Back end calls.
package com.qualara.repository.execution;

import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.security.core.Subject;

public interface ServerLookupInterface {
	String findServerByName(ModeledObjectManager manager, String serverName, Subject subject, String mimeType) throws Exception;

	String findAvailableServersName(ModeledObjectManager manager, Subject subject, String mimeType) throws Exception;
}
