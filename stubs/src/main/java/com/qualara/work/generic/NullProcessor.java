// Stand-in for the host platform's NullProcessor: a step that adds nothing and only hands on to its successor.
package com.qualara.work.generic;

public class NullProcessor extends GenericProcessor {
	public NullProcessor(GenericProcessor successor) {
		super(successor);
	}
}
