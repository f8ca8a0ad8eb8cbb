// Stand-in for the host platform's SuccessEvaluator: only what the Back end calls.
package com.qualara.work.generic;

public interface SuccessEvaluator {
	/** Puts EXIT_SUCCESS and EXIT_WARNING into the context for the given exit value. */
	void setSuccess(ProcessContext context, int exitValue);
}
