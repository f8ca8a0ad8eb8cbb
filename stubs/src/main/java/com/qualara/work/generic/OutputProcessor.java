// Stand-in for the host platform's OutputProcessor: the step that stores a run's outputs in the repository.
package com.qualara.work.generic;

public class OutputProcessor extends GenericProcessor {
	public OutputProcessor(GenericProcessor successor) {
		super(successor);
	}

	public void process() throws Exception {
		// Storing the job's outputs is the local-run issue's part (issue 6).
		throw new UnsupportedOperationException("OutputProcessor: outputs are not stored yet");
	}
}
