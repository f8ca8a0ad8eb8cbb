// Stand-in for the host platform's PipeSpecification: the source and target of a pipe.
package com.qualara.work.generic.pipe;

import com.qualara.work.ObjectDescriptor;

public class PipeSpecification {
	private final ObjectDescriptor source;
	private final ObjectDescriptor target;

	public PipeSpecification(ObjectDescriptor source, ObjectDescriptor target) {
		this.source = source;
		this.target = target;
	}

	public ObjectDescriptor getSource() {
		return source;
	}

	public ObjectDescriptor getTarget() {
		return target;
	}
}
