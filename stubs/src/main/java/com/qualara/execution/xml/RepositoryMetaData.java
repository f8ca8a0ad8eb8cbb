// Stand-in for the host platform's RepositoryMetaData: only what the Back end calls.
package com.qualara.execution.xml;

// The Back end only passes it on; it marshals as an empty repositoryMetaData element.
public class RepositoryMetaData {
}
