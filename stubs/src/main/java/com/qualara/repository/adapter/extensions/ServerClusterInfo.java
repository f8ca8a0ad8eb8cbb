// Stand-in for the host platform's ServerClusterInfo: only what the Back end calls.
package com.qualara.repository.adapter.extensions;

// A cluster's name and identifier (its meta object id).
public class ServerClusterInfo {
	private final String name;
	private final String identifier;

	public ServerClusterInfo(String name, String identifier) {
		this.name = name;
		this.identifier = identifier;
	}

	public String getName() { return name; }
	public String getIdentifier() { return identifier; }
}
