// Stand-in for the host platform's RepositoryConfiguration: only what the Back end calls.
package com.qualara.repository.internal.config;

public class RepositoryConfiguration {
	/** The repository's settings are system properties here; null when unset. */
	public static String getPropertyValue(String key) {
		return System.getProperty(key);
	}
}
