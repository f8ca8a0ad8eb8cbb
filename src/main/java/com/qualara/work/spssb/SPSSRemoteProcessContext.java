/*
 * Adds to ProcessContext only a key constant whose value equals its own name.
 */
package com.qualara.work.spssb;

import com.qualara.work.generic.ProcessContext;

public class SPSSRemoteProcessContext extends ProcessContext {
	
	public static final String	REPOSITORY_CONNECTION_DESCRIPTOR = "REPOSITORY_CONNECTION_DESCRIPTOR";  

}
