// Stand-in for the host platform's Pipe: a processor that works on the source and target of its specification.
package com.qualara.work.generic.pipe;

import com.qualara.work.generic.GenericProcessor;

import java.io.Closeable;
import java.io.IOException;

public abstract class Pipe extends GenericProcessor {
	private PipeSpecification specification;

	protected Pipe(GenericProcessor successor) {
		super(successor);
	}

	public PipeSpecification getSpecification() {
		return specification;
	}

	public void setSpecification(PipeSpecification specification) {
		this.specification = specification;
	}

	/** Closes the stream if there is one. */
	protected void closeStream(Closeable stream) throws IOException {
		if (stream != null)
			stream.close();
	}
}
