// Stand-in for the host platform's MetaException: only what the Back end calls.
package com.qualara.cmor;

public class MetaException extends Exception {
	public MetaException() {
	}

	public MetaException(String message) {
		super(message);
	}

	public MetaException(Throwable cause) {
		super(cause);
	}
}
