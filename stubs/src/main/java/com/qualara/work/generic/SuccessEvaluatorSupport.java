// Stand-in for the host platform's SuccessEvaluatorSupport: exit value 0 is success.
package com.qualara.work.generic;

public class SuccessEvaluatorSupport implements SuccessEvaluator {
	public void setSuccess(ProcessContext context, int exitValue) {
		context.put("EXIT_SUCCESS", Boolean.valueOf(exitValue == 0));
		context.put("EXIT_WARNING", Boolean.FALSE);
	}
}
