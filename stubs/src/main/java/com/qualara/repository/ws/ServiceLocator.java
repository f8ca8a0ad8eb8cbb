// Stand-in for the host platform's ServiceLocator: only what the Back end calls.
package com.qualara.repository.ws;

public class ServiceLocator {
	/** The setting (system property) that holds the content repository's endpoint address. */
	public static final String ENDPOINT_PROPERTY = "repository.endpoint.address";

	public static String getContentRepositoryEndpointAddress() {
		return System.getProperty(ENDPOINT_PROPERTY);
	}
}
