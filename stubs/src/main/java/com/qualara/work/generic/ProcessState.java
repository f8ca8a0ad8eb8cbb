// Stand-in for the host platform's ProcessState: only what the Back end calls.
package com.qualara.work.generic;

public enum ProcessState {
	UNKNOWN, IDLE, EXECUTION, CANCEL, ERROR;

	public String getLabel() {
		return name();
	}
}
