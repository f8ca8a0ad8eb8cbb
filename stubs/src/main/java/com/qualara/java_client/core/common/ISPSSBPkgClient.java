// Stand-in for the host platform's ISPSSBPkgClient: only what the Back end calls.
package com.qualara.java_client.core.common;

public interface ISPSSBPkgClient {
	/** Runs the syntax on the server and writes its output; true when the run succeeded. */
	boolean RunRemoteSPSSBSyntaxCommand();

	/** The server's answer for the last run (-1: login rejected). */
	int getErrorCode();

	void DisconnectFromServer();
}
