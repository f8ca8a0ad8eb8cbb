// Stand-in for the host platform's RemoteContext: the server the process router chose for a run.
package com.qualara.process.work.spi;

public class RemoteContext {
	private final String serverIdentifier;

	public RemoteContext(String serverIdentifier) {
		this.serverIdentifier = serverIdentifier;
	}

	public String getServerIdentifier() {
		return serverIdentifier;
	}
}
