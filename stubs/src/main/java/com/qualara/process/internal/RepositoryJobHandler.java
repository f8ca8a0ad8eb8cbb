// Stand-in for the host platform's RepositoryJobHandler: stores the files of a run in the repository.
package com.qualara.process.internal;

import com.qualara.repository.schema.IdentificationSpecifier;

import java.io.File;

public class RepositoryJobHandler {
	public IdentificationSpecifier saveOutputFile(String name, File file, String userName, String mimeType) throws Exception {
		// Storing run outputs is the submit issue's part (issue 8).
		throw new UnsupportedOperationException("run outputs are not stored yet: " + name);
	}
}
