// Stand-in for the host platform's Work: only what the Back end calls.
package com.qualara.process.scheduling;

public interface Work {
	String getUuid();
}
