// Stand-in for the host platform's SchedulingException: only what the Back end calls.
package com.qualara.process.scheduling;

public class SchedulingException extends Exception {
	private final String causingObjectId;

	public SchedulingException(String causingObjectId, String message) {
		super(message);
		this.causingObjectId = causingObjectId;
	}

	public String getCausingObjectId() {
		return causingObjectId;
	}
}
