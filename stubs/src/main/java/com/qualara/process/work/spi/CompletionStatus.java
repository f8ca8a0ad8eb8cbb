// Stand-in for the host platform's CompletionStatus: how a run ended.
package com.qualara.process.work.spi;

/**
 * Holds a run's code and its success and warning flags; the two-argument constructor leaves
 * warning false, and warning has no setter.
 */
public class CompletionStatus {
	private int code;
	private boolean success;
	private boolean warning;

	public CompletionStatus(int code, boolean success) {
		this(code, success, false);
	}

	public CompletionStatus(int code, boolean success, boolean warning) {
		this.code = code;
		this.success = success;
		this.warning = warning;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isWarning() {
		return warning;
	}

	public String toString() {
		return "code=" + code + " success=" + success + " warning=" + warning;
	}
}
