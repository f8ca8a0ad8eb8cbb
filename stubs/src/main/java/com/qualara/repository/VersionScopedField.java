// Stand-in for the host platform's VersionScopedField: only what the Back end calls.
package com.qualara.repository;

public enum VersionScopedField {
	CONTENT
}
