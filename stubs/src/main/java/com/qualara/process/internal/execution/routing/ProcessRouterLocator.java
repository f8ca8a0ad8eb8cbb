// Stand-in for the host platform's ProcessRouterLocator: only what the Back end calls.
package com.qualara.process.internal.execution.routing;

public class ProcessRouterLocator {
	private static final ProcessRouter ROUTER = new ProcessRouter();

	public static ProcessRouter getProcessRouter() {
		return ROUTER;
	}
}
