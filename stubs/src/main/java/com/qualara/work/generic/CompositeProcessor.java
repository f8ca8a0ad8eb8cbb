// Stand-in for the host platform's CompositeProcessor: runs the processors added to it in order, then its successor.
package com.qualara.work.generic;

import java.util.ArrayList;
import java.util.List;

public class CompositeProcessor extends GenericProcessor {
	private final List<GenericProcessor> processors = new ArrayList<>();

	public CompositeProcessor(GenericProcessor successor) {
		super(successor);
	}

	public void add(GenericProcessor processor) {
		processors.add(processor);
	}

	public void process() throws Exception {
		for (GenericProcessor processor : processors)
			processor.process();
		super.process();
	}
}
