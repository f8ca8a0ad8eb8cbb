// Stand-in for the host platform's DelegatingProcessor: a step that does its part and delegates to its successor.
package com.qualara.work.generic;

public class DelegatingProcessor extends GenericProcessor {
	public DelegatingProcessor(GenericProcessor successor) {
		super(successor);
	}
}
