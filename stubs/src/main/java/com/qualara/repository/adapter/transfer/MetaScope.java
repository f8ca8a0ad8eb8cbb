// Stand-in for the host platform's MetaScope: only what the Back end calls.
package com.qualara.repository.adapter.transfer;

public enum MetaScope {
	OBJECT, VERSION
}
