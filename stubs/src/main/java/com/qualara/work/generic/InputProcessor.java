// Stand-in for the host platform's InputProcessor: the step that brings a run's repository inputs
// into its working directory.
package com.qualara.work.generic;

public class InputProcessor extends GenericProcessor {
	public InputProcessor(GenericProcessor successor) {
		super(successor);
	}

	public void process() throws Exception {
		// Copying the job's repository inputs is the local-run issue's part (issue 6).
		throw new UnsupportedOperationException("InputProcessor: repository inputs are not copied yet");
	}
}
