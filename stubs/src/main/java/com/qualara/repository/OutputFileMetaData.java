// Stand-in for the host platform's OutputFileMetaData: only what the Back end calls.
package com.qualara.repository;

import com.qualara.execution.xml.RepositoryMetaData;

public class OutputFileMetaData {
	/** The node that asks for an output's repository metadata to be kept when its results are stored. */
	public static RepositoryMetaData getRepositoryMetaDataNode() {
		return new RepositoryMetaData();
	}
}
